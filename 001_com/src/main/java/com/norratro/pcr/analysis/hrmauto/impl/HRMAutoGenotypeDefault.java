package com.norratro.pcr.analysis.hrmauto.impl;

import com.norratro.pcr.analysis.hrmauto.HRMGenotype;

import java.awt.Color;
import java.util.Objects;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

/**
 * Default implementation of an HRMGenotype
 *
 */
public class HRMAutoGenotypeDefault extends BeanDefault implements HRMGenotype {

    private final Prop<Color> color;
    
    @Override
    public Prop<Color> color() {
        return color;
    }
    
    private final Prop<String> name;
    
    @Override
    public Prop<String> name() {
        return name;
    }
    
    private final Prop<String> note;
    
    @Override
    public Prop<String> note() {
        return note;
    }
    
    @Override
    public String toString()
    {
    	return name.get();
    }
    
    // Genotypes are equal when colour, name and note all match
    @Override
    public boolean equals(Object o) {
    	// Any non-genotype, including a subclass-unrelated type, is never equal.
    	if(o == null) {
    		return false;
    	}
    	if( !(o instanceof HRMAutoGenotypeDefault) ) {
    		return false;
    	}
    	HRMAutoGenotypeDefault hrmagd = (HRMAutoGenotypeDefault) o;
    	boolean result = true;
    	// Objects.equals treats two null notes, names or colours as matching, so a fresh default
    	// equals another fresh default.
    	result &= Objects.equals(color().get(), hrmagd.color().get());
    	result &= Objects.equals(name().get(), hrmagd.name().get());
    	result &= Objects.equals(note().get(), hrmagd.note().get());
    	// hashCode uses the same fields, so equal genotypes hash alike in hash-based collections.
    	return result;
    }
    
    @Override
    public int hashCode() {
    	return Objects.hash(color().get(), name().get(), note().get());
    }
    
    /**
     * Default genotype with blue color and "New Genotype" name
     */
    public HRMAutoGenotypeDefault()
    {
        this.color = this.editable("color", Color.BLUE);
        this.name = this.editable("name", "New Genotype");
        // The note starts null rather than empty, which equals handles through Objects.equals.
        this.note = this.editable("note", null);
    }

}
