/*
 * Editable per-well warning state: a warning flag and two integer counters named bgIndexModified
 * and dyeIndexModified. Both constructors start both counters at zero. The only difference between
 * them is the warning flag's starting value: false for the no-argument form, or the caller's
 * value.
 */
package com.norratro.pcr.analysis.fsodyecal.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

public class FSODyeCalWellWarningAuto extends BeanDefault
{
    private final Prop<Boolean> warning;
    
    private final Prop<Integer> bgIndexModified;
    
    private final Prop<Integer> dyeIndexModified;

    /**
     * Constructor
     */
    public FSODyeCalWellWarningAuto()
    {
        // Same defaults as the other constructor called with false.
        this.warning = editable("warning", false);
        this.bgIndexModified = editable("bgIndexModified", 0);
        this.dyeIndexModified = editable("dyeIndexModified", 0);
    }
    
    /**
     * Constructor
     */
    public FSODyeCalWellWarningAuto(boolean warn)
    {
        this.warning = editable("warning", warn);
        this.bgIndexModified = editable("bgIndexModified", 0);
        this.dyeIndexModified = editable("dyeIndexModified", 0);
    }
    
    public Prop<Boolean> warning()
    {
        return warning;
    }
    
    public Prop<Integer> bgIndexModified()
    {
        return bgIndexModified;
    }
    
    public Prop<Integer> dyeIndexModified()
    {
        return dyeIndexModified;
    }

}
