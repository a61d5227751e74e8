/*
 * Holds a dye's name, description, family and two dominant spectral values as bean properties, and
 * defines dye identity and ordering by name alone. Equality, hashing and toString all read only
 * the name property. compareTo ranks dyes first by a fixed list of known names, then
 * alphabetically. The static factories build sample dyes with fixed values.
 */
package com.norratro.pcr.dye.impl;

import com.norratro.pcr.dye.Dye;

import java.util.Arrays;
import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;

/**
 * Default implementation of {@link Dye}
 */
public class DyeDefault extends BeanDefault implements Dye
{
    private Prop<String> description;
    public Prop<String> description()
    {
        return description;
    }
    
    private Prop<Double> dominantExcitation;
    public Prop<Double> dominantExcitation()
    {
        return dominantExcitation;
    }

    private Prop<Double> dominantEmission;
    public Prop<Double> dominantEmission()
    {
        return dominantEmission;
    }
    
    private Prop<String> family;
    public Prop<String> family()
    {
        return family;
    }    

    private Prop<String> name;
    public Prop<String> name()
    {
        return name;
    }

    @Using({"name", "description", "family", "dominantExcitation", "dominantEmission"})
    public DyeDefault(String name, String description, 
                      String family, Double dominantExcitation, 
                      Double dominantEmission)
    {
        this.name = create("name", name);
        this.family = create("family", family);
        this.description = create("description", description);
        this.dominantExcitation = create("dominantExcitation", dominantExcitation);
        this.dominantEmission = create("dominantEmission", dominantEmission);
    }
    
    public static final Dye makeExampleFAM()
    {
        return new DyeDefault("FAM", "FAM dye", "FAM", 494.0, 522.0);
    }

    public static final Dye makeExample5FAM()
    {
        // 5-FAM has the same family and values as FAM but a different name, so equals treats it as
        // a separate dye.
        return new DyeDefault("5-FAM", "5-FAM dye", "FAM", 494.0, 522.0);
    }

    public static final Dye makeExample6FAM()
    {
        return new DyeDefault("6-FAM", "6-FAM dye", "FAM", 492.0, 517.0);
    }

    public static final Dye makeExampleVIC()
    {
        return new DyeDefault("VIC", "VIC dye", "VIC", 538.0, 554.0);
    }

    public static final Dye makeExampleHEX()
    {
        return new DyeDefault("HEX", "HEX dye", "HEX", 538.0, 554.0);
    }

    public static final Dye makeExampleROX()
    {
        return new DyeDefault("ROX", "ROX dye", "ROX", 575.0, 602.0);
    }
    
    /**
     * Calling toString on the name means a null name throws NullPointerException here, as it does
     * in equals, hashCode and compareTo.
     */
    @Override
    public String toString()
    {
        return name().get().toString();
    }    
    
    /**
     * Two dyes are equal when their names are equal, whatever their other properties hold.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj instanceof Dye)
        {
            Dye rhs = (Dye)obj;
            return name().get().equals(rhs.name().get());
        } 
        return false;
    }
    
    /**
     * Hashes only the name, so it agrees with equals: dyes with equal names always get equal hash
     * codes.
     */
    @Override
    public int hashCode()
    {
        return name().get().hashCode();
    }
    
    /**
     * Fixed ranking used by compareTo; any name missing from this list sorts after every listed
     * name.
     */
    private static final List<String> orderedNames = Arrays.asList(
        "SYBR Green I",
        "ResoLight",
        "FAM",
        "VIC",
        "HEX",
        "Yellow 555",
        "Red 610",
        "TexasRed",
        "Cy5");
    
    /**
     * Example: FAM (index 2) sorts before Cy5 (index 8), and VIC (listed) sorts before ROX
     * (unlisted). Two unlisted names such as 5-FAM and 6-FAM fall back to String order, which puts
     * 5-FAM first.
     */
    public int compareTo(Dye d)
    {
        int thisIndex = orderedNames.indexOf(name().get());
        int otherIndex = orderedNames.indexOf(d.name().get());
        
        if (thisIndex > -1 && otherIndex > -1)
        {
            return new Integer(thisIndex).compareTo(otherIndex);
        } else if (thisIndex > -1)
        {
            return -1;
        } else if (otherIndex > -1)
        {
            return 1;
        } else {
            return name().get().compareTo(d.name().get());
        }
    }
}
