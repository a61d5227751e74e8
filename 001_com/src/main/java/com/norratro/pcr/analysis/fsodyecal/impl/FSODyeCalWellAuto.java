/*
 * Bean with a single editable boolean property named dye, which starts false for every new well.
 */
package com.norratro.pcr.analysis.fsodyecal.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

public class FSODyeCalWellAuto extends BeanDefault
{
    private final Prop<Boolean> dye;

    public FSODyeCalWellAuto()
    {
        dye = editable("dye", false);
    }

    public Prop<Boolean> dye()
    {
        return dye;
    }
}
