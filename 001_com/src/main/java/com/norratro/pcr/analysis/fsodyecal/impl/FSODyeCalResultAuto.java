/*
 * Holds the outcome of a dye calibration for one dye as a bean of named properties. It keeps the
 * calibration and the dye, the dye, filter-envelope and filter spectra as vector lists, the
 * per-well results, the standard deviation and positive and negative maximum deviation lists, and
 * a flag for negative values. The constructor wraps each argument in a Prop registered under its
 * field name. The accessors hand back those same Prop objects, so all reading and any change goes
 * through them.
 */
package com.norratro.pcr.analysis.fsodyecal.impl;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.pcr.dye.Dye;

import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

public class FSODyeCalResultAuto extends BeanDefault
{
    private final Prop<FSODyeCalibration> fsoDyeCalibration;
    private final Prop<Dye> dye;
    private final Prop<CList<Vec>> dyeSpectrum;
    private final Prop<CList<Vec>> filterEnvelopeSpectrum;
    private final Prop<CList<Vec>> filterSpectrum;
    private final Prop<CList<FSODyeCalWellResultAuto>> wellResults;
    private final Prop<CList<Double>> standardDeviation;
    private final Prop<CList<Double>> maxDeviationP;
    private final Prop<CList<Double>> maxDeviationN;
    private final Prop<Boolean> negativeValues;

    /** 
     * Constructor
     */
    public FSODyeCalResultAuto(final Dye dye, final FSODyeCalibration fsoDyeCal, List<Vec> dyeSpectrum, List<Vec> filterEnvelopeSpectrum,
        List<Vec> filterSpectrum, List<FSODyeCalWellResultAuto> wellResults, boolean negativeValues, List<Double> standardDeviation, List<Double> maxDeviationP, List<Double> maxDeviationN)
    {
        // The calibration is the only value built with createChangeableProp; every other field
        // here goes through create or createList.
        this.fsoDyeCalibration = createChangeableProp(FSODyeCalibration.class, "fsoDyeCalibration", fsoDyeCal);
        this.dye = create(Dye.class, "dye", dye);
        // Unlike filterEnvelopeSpectrum, filterSpectrum and wellResults below, this list and the
        // three statistic lists at the end get no null-to-empty substitution here.
        this.dyeSpectrum = createList(Vec.class, "dyeSpectrum", CListDefault.create(dyeSpectrum));
        this.negativeValues = create("negativeValues", negativeValues);
        //filterEnvelopeSpectrum can be null, giving an empty list
        if (filterEnvelopeSpectrum != null)
        {
            this.filterEnvelopeSpectrum = createList(Vec.class, "filterEnvelopeSpectrum", CListDefault.create(filterEnvelopeSpectrum));;
        } else
        {
            // A zero-sized CListDefault stands in for a null argument, so code that reads
            // filterEnvelopeSpectrum can iterate it without a null check.
            this.filterEnvelopeSpectrum = createList(Vec.class, "filterEnvelopeSpectrum", new CListDefault<Vec>(0));
        }
        //as can filterSpectrum and wellResults
        if (filterSpectrum != null)
        {
            this.filterSpectrum = createList(Vec.class, "filterSpectrum", CListDefault.create(filterSpectrum));;
        } else
        {
            this.filterSpectrum = createList(Vec.class, "filterSpectrum", new CListDefault<Vec>(0));
        }
        if (wellResults != null)
        {
            this.wellResults = createList(FSODyeCalWellResultAuto.class, "wellResults", CListDefault.create(wellResults));
        } else
        {
            // Same substitution for wellResults: a null argument gives an empty list of well
            // results rather than a null value.
            this.wellResults = createList(FSODyeCalWellResultAuto.class, "wellResults", new CListDefault<FSODyeCalWellResultAuto>(0));
        }
        // The three statistic lists are kept in the caller's order, and nothing here checks that
        // their lengths match each other or the spectra.
        this.standardDeviation = createList(Double.class, "standardDeviation", CListDefault.create(standardDeviation));
        this.maxDeviationP = createList(Double.class, "maxDeviationP", CListDefault.create(maxDeviationP));
        this.maxDeviationN = createList(Double.class, "maxDeviationN", CListDefault.create(maxDeviationN));
    }
    
    /**
     * Each accessor returns the Prop built in the constructor, the same object on every call,
     * since all fields are final.
     */
    public Prop<CList<Double>> standardDeviation()
    {
        return standardDeviation;
    }
    
    public Prop<CList<Double>> maxDeviationP()
    {
        return maxDeviationP;
    }

    public Prop<CList<Double>> maxDeviationN()
    {
        return maxDeviationN;
    }

    public Prop<FSODyeCalibration> fsoDyeCalibration()
    {
        return fsoDyeCalibration;
    }
    
    public Prop<CList<FSODyeCalWellResultAuto>> wellResults()
    {
        return wellResults;
    }
    
    public Prop<Dye> dye()
    {
        return dye;
    }
    
    public Prop<Boolean> negativeValues()
    {
        return negativeValues;
    }
            
    
    public Prop<CList<Vec>> dyeSpectrum()
    {
        return dyeSpectrum;
    }
    
    public Prop<CList<Vec>> filterEnvelopeSpectrum()
    {
        return filterEnvelopeSpectrum;
    }
    
    public Prop<CList<Vec>> filterSpectrum()
    {
        return filterSpectrum;
    }
}
