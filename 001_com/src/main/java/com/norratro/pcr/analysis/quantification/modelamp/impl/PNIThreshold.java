/*
 * Holds a named threshold as editable bean properties: one corner (x, y), a second corner (xp, yp)
 * and a flag that turns on the indeterminate band drawn by PNIThresholdMover. Values can be given
 * as plain numbers, which become new properties, or as existing Prop objects, which are registered
 * as they are.
 */
package com.norratro.pcr.analysis.quantification.modelamp.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

public class PNIThreshold
    extends BeanDefault
{

    final Prop<String> name;
    
    final Prop<Double> x;
    final Prop<Double> y;
    
    final Prop<Double> xp;
    final Prop<Double> yp;

    final Prop<Boolean> indeterminate;
    
    
    /**
     * Defaults: name "PNI", corners (0, 0) and (1, 1), indeterminate band on.
     */
    public PNIThreshold()
    {
        this("PNI", 0.0, 0.0, 1.0, 1.0, true);
    }
    
    
    public PNIThreshold(
        String name,
        double x,
        double y,
        double xp,
        double yp,
        boolean indeterminate)
    {
        this.name = editable("name", name);
        
        this.x = editable("x", x);
        this.y = editable("y", y);
        this.xp = editable("xp", xp);
        this.yp = editable("yp", yp);
        this.indeterminate = editable("indeterminate", indeterminate);
    }
    

    
    /**
     * Registers the given Prop objects themselves instead of making new ones, so a change made
     * through them shows in this bean. Only the name is created fresh.
     */
    public PNIThreshold(
        String name,
        Prop<Double> x,
        Prop<Double> y,
        Prop<Double> xp,
        Prop<Double> yp,
        Prop<Boolean> indeterminate)
    {
        this.name = editable("name", name);
        
        this.x = addProp(x);
        this.y = addProp(y);
        this.xp = addProp(xp);
        this.yp = addProp(yp);
        this.indeterminate = addProp(indeterminate);
    }
    
    
    
    
    

    public Prop<String> name()
    {
        return name;
    }

    public Prop<Double> x() 
    {
        return x;
    }

    public Prop<Double> y() 
    {
        return y;
    }

    public Prop<Double> xp() 
    {
        return xp;
    }

    public Prop<Double> yp() 
    {
        return yp;
    }

    public Prop<Boolean> indeterminate() 
    {
        return indeterminate;
    }

    /**
     * For example, the default bean prints "(0.0, 0.0) to (1.0, 1.0), indeterminate? true".
     */
    public String toString()
    {
        return "(" + x().get() + ", " + y().get() + ") to (" + xp().get() + ", " + yp().get() + "), indeterminate? " + indeterminate.get();
    }
}
