package com.norratro.pcr.analysis.cq;

import java.util.Map;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.curve.HasCurve;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

/**
 * Result of a Cq analysis
 */
public interface CQCall extends Bean, HasCurve
{
	/**
	 * Key naming the fitted curve in call data, distinct from the raw curve() used for analysis.
	 */
	public static final String FITTED_CURVE = "Fitted Curve";
	/**
	 * Key naming the early cycle count, matching the setting of the same meaning in CQDyeSettings.
	 */
	public static final String EARLY_CYCLE_COUNT = "Early cycle count";

	/** The cycle value cq */ 
	public Prop<Double> cq();
	
	/** Estimated error in the Cq value */ 
	public Prop<Double> cqError();
	
	/** true if the sample was deemed positive */
	public Prop<Boolean> positive();
	
	/** Returns true if call is indeterminate */
	public Prop<Boolean> indeterminate();
	
	/** Parameters specific to the method used */
	public Prop<CMap<String, Double>> parameters();
	
	/** Curve used for the analysis (x co-ordinate is cycle number) */
	@Override
	public Prop<CList<Vec>> curve();
	
	/** Fitted curve used for the analysis, if available (x co-ordinate is cycle number) */
	public Prop<CList<Vec>> fitCurve();
	
	/** Change positive flag */
	public CQCall changePositive(boolean positive);
	
	/** Change cq value */
	public CQCall changeCq(double cq);
	
	/** Change parameters */
	public CQCall changeParameters(Map<String, Double> parameters);
}
