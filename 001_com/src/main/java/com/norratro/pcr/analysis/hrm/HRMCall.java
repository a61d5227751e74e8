package com.norratro.pcr.analysis.hrm;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.curve.HasCurve;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.vector.Vec;

/**
 * The curve properties form a chain: raw, then normalised, then shifted by temperatureShiftValue,
 * then cut to this call's temperature range as curve.
 */
public interface HRMCall extends Bean, HasCurve
{
    
	
	/**
	 * Keys into the parameters() map.
	 */
	public static final String DIFFERENCE_TEMPERATURE_AT_MINIMUM_INTENSITY = "DIFFERENCE_TEMPERATURE_AT_MINIMUM_INTENSITY";
	public static final String DIFFERENCE_MINIMUM_INTENSITY = "DIFFERENCE_MINIMUM_INTENSITY";
	
    /**
     * Raw curve well intensity with scaling applied but no normalisation
     */
    Prop<CList<Vec>> rawCurve();
    
    /**
     * <p>Normalised intensity curve used in analysis for call.</p> 
     * <p>Contains 2-element vectors for all points of the analysis, from start (element 0) to end (last element).</p>
     * <p>Where the well is already empty, and thus has no defined intensity, this has a value of {@link Double#NaN} for the intensity (element 1) </p>
     */
    Prop<CList<Vec>> normalisedCurve();

    /**
     * <p>Shifted intensity curve from {@link #normalisedCurve()}.</p>
     * <p>Shifted by the value in {@link #temperatureShiftValue()}</p>
     */
    Prop<CList<Vec>> shiftedCurve();
    
    /**
     * <p>Intensity curve used in analysis for call.</p> 
     * <p>This is the same as {@link #shiftedCurve()} but with the range of temperature values reduced to only those used in this call</p>
     */
    @Override
    Prop<CList<Vec>> curve();
    
    
    Prop<Double> temperatureShiftValue();
    Prop<CMap<String, Double>> parameters();
    Prop<Boolean> intensityCallPositive();
    
    /**
     * PathStep accessors let views bind to a chosen curve stage of any HRMCall.
     */
    public static PathStep<HRMCall, CList<Vec>> toRawCurve = new PathStep<HRMCall, CList<Vec>>()
	{

		@Override
		public Prop<CList<Vec>> transform(HRMCall v)
		{
			return v.rawCurve();
		}
	}; 
    
    public static PathStep<HRMCall, CList<Vec>> toNormalisedCurve = new PathStep<HRMCall, CList<Vec>>()
	{

		@Override
		public Prop<CList<Vec>> transform(HRMCall v)
		{
			return v.normalisedCurve();
		}
	}; 
    
    public static PathStep<HRMCall, CList<Vec>> toShiftedCurve = new PathStep<HRMCall, CList<Vec>>()
	{

		@Override
		public Prop<CList<Vec>> transform(HRMCall v)
		{
			return v.shiftedCurve();
		}
	}; 
    
    public static PathStep<HRMCall, CList<Vec>> toCurve = new PathStep<HRMCall, CList<Vec>>()
	{

		@Override
		public Prop<CList<Vec>> transform(HRMCall v)
		{
			return v.curve();
		}
	}; 
}
