package com.norratro.pcr.analysis.hrm.impl;

import com.norratro.pcr.analysis.hrm.HRMGenotype;

import java.awt.Color;
import java.util.Objects;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

/**
 * Default implementation of {@link HRMGenotype}
 */
public class HRMGenotypeDefault extends BeanDefault implements HRMGenotype {

    /**
     * Current color of the genotype
     */
    private final Prop<Color> color = editable("color", Color.BLUE);

    /** The name of this genotype, which should be unique within the experiment */
    private final Prop<String> name = editable("name", "New Genotype");

    /**
     * Note of the genotype
     */
    private final Prop<String> note = editable("note", (String) null);

    /* (non-Javadoc)
     * @see com.norratro.pcr.analysis.hrm.HRMGenotype#color()
     */
    @Override
    public Prop<Color> color() {
        return color;
    }

    /**
     * @return the editable {@link #name}.
     */
    @Override
    public Prop<String> name() {
        return name;
    }

    /**
     * @return the editable {@link #note}.
     */
    @Override
    public Prop<String> note() {
        return note;
    }

    @Override
    public String toString() {
        // Returns the name property value as it stands, so this reflects later renames.
        return name.get();
    }

    @Override
    public boolean equals(Object other) {
        // Equality compares the current color, name and note values, not identity. Two genotypes
        // can become equal or unequal after an edit, which matters when they are used as keys or
        // in sets.
        if (!(other instanceof HRMGenotypeDefault)) {
            return false;
        }
        HRMGenotypeDefault h = (HRMGenotypeDefault) other;
        if (!Objects.equals(color().get(), h.color().get())) {
            return false;
        } else if (!Objects.equals(name().get(), h.name().get())) {
            return false;
        } else if (!Objects.equals(note().get(), h.note().get())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(color().get(), name().get(), note().get());
    }
}
