/*
 * Holds the automatic melt analysis result for one curve as named bean properties. These are the
 * raw, approximate and differentiated curves, the scalars lambda, sigma2, sigma2Min, GCV and
 * nIter, a Double-keyed map of DualNumber samples, two lists of DetailedMeltPeak and the
 * thresholds applied. The constructor wraps each given list or map in a collection-library list or
 * map and registers it under its name; the accessors then return those same property objects.
 */
package com.norratro.pcr.analysis.melt.auto.std;

import com.norratro.maths.splines.DualNumber;

import java.util.List;
import java.util.Map;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.collection.impl.CMapDefault;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

public class MeltCallAutoStd extends BeanDefault
{
	private final Prop<CList<Vec>> differentiatedCurve;
	private final Prop<CList<Vec>> rawCurve;
	private final Prop<CList<Vec>> approximateCurve;
	private final Prop<Double> lambda;
	private final Prop<Double> sigma2;
	private final Prop<Double> sigma2Min;
	private final Prop<Double> GCV;
	private final Prop<Integer> nIter;
	
	private final Prop<CMap<Double,DualNumber>> sampledValues;
	/**
	 * The two peak lists are kept apart: meltPeaksAuto and meltPeaksThresholded are each filled
	 * from their own constructor argument.
	 */
	private final Prop<CList<DetailedMeltPeak>> meltPeaksAuto;
	private final Prop<CList<DetailedMeltPeak>> meltPeaksThresholded;
	private final Prop<CList<HThreshold>> thresholds; 
	
	/**
	 * Arguments are not in property order, and GlobalSigma2Min is stored under the name sigma2Min;
	 * swapping two double arguments still compiles and silently swaps the stored values.
	 */
	public MeltCallAutoStd(List<Vec> rawCurve, List<Vec> approximateCurve, List<Vec> differentiatedCurve, 
	    List<DetailedMeltPeak> meltPeaksAuto, double lambda, double sigma2, double GlobalSigma2Min, int nIter, double GCV,
	    Map<Double,DualNumber> sampledValues, List<DetailedMeltPeak> meltPeaksThresholded, List<HThreshold> thresholds)
	{
		this.differentiatedCurve = createList(Vec.class, "differentiatedCurve", new CListDefault<Vec>(differentiatedCurve));
		this.rawCurve = createList(Vec.class, "rawCurve", new CListDefault<Vec>(rawCurve));
		this.approximateCurve = createList(Vec.class, "approximateCurve", new CListDefault<Vec>(approximateCurve));
		this.meltPeaksAuto = createList(DetailedMeltPeak.class, "meltPeaksAuto", CListDefault.<DetailedMeltPeak>create(meltPeaksAuto));
		this.lambda = create("lambda", lambda); 
		this.sigma2 = create("sigma2", sigma2);
		this.sigma2Min = create("sigma2Min", GlobalSigma2Min);
		this.nIter = create("nIter", nIter);
		this.GCV = create("GCV", GCV); 
		this.meltPeaksThresholded = createList(DetailedMeltPeak.class, "meltPeaksThresholded", CListDefault.<DetailedMeltPeak>create(meltPeaksThresholded));
		this.thresholds = createList(HThreshold.class, "thresholds", CListDefault.<HThreshold>create(thresholds));
		this.sampledValues = createMap(Double.class, DualNumber.class, "sampledValues", new CMapDefault<Double, DualNumber>(sampledValues));
		
		
	}
	
	/**
	 * Every accessor returns the field's property object itself, so a change made through it is
	 * seen by every other holder of this call.
	 */
	public Prop<CMap<Double,DualNumber>> sampledValues()
	{
		return sampledValues;
	}
	
	public Prop<CList<Vec>> differentiatedCurve()
	{
		return differentiatedCurve;
	}
	
	public Prop<Double> lambda()
	{
		return lambda;
	}
	
	public Prop<Double> GCV()
	{
		return GCV;
	}
	
	public Prop<Double> sigma2()
	{
		return sigma2;
	}
	
	public Prop<Double> sigma2Min()
	{
		return sigma2Min;
	}
	
	public Prop<CList<Vec>> rawCurve()
	{
		return rawCurve;
	}
	
	public Prop<CList<Vec>> approximateCurve()
	{
		return approximateCurve;
	}
	
	public Prop<CList<DetailedMeltPeak>> meltPeaksAuto()
	{
		return meltPeaksAuto;
	}
	
	public Prop<CList<DetailedMeltPeak>> meltPeaksThresholded()
	{
		return meltPeaksThresholded;
	}
	
	public Prop<CList<HThreshold>> thresholds()
	{
		return thresholds;
	}
	
	public Prop<Integer> nIter()
	{
		return nIter;
	}
	
}
