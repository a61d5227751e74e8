/*
 * Pairs a well's dye spectrum with its background spectrum, each wrapped in a vector-list Prop
 * built from the given list in the constructor. FSODyeCalResultAuto holds a list of these, one per
 * well result. Neither argument is checked for null here.
 */
package com.norratro.pcr.analysis.fsodyecal.impl;

import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

public class FSODyeCalWellResultAuto extends BeanDefault
{
    private final Prop<CList<Vec>> dyeSpectrum;
    private final Prop<CList<Vec>> bgSpectrum;

    public FSODyeCalWellResultAuto(List<Vec> dyeSpectrum, List<Vec> bgSpectrum)
    {
        this.dyeSpectrum = createList(Vec.class, "dyeSpectrum", CListDefault.create(dyeSpectrum));
        this.bgSpectrum = createList(Vec.class, "bgSpectrum", CListDefault.create(bgSpectrum));
    }
    
    public Prop<CList<Vec>> dyeSpectrum()
    {
        return dyeSpectrum;
    }
    
    public Prop<CList<Vec>> bgSpectrum()
    {
        return bgSpectrum;
    }

}
