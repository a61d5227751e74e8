package com.norratro.modelamp;

import com.norratro.maths.curve.LinearRegression;

import java.util.List;

/**
 * Result of fitting the logistic curve to a set of data, given 
 * the settings used.
 *   
 */
public class ModelAmpFittingResult
{
	private final double amplitude;
	private final double inflectionPoint;
	private final double efficiency;
	private final double slopeValue;
	private final double offsetValue;
	private final double[] initialParams;
	private final double[] weightValues;
	private final double sseValue;
	private final LinearRegression regression;
	private final List curvePoints;
	private final double amplificationRatioValue;
	private final double amplificationQualityValue;
	private final double cqValue;
	/**
	 * Inflection estimate taken from the smoothed derivative before fitting.
	 */
	private final double dataInflectionValue;
	/**
	 * Start of the fitting range; it can be below the early cycle count once the minimum span has
	 * shifted the range back.
	 */
	private final double leadInValue;
	/**
	 * End of the fitting range after any clamp to the minimum inflection value.
	 */
	private final double leadOutValue;
	
	public double amplification()
	{
		return amplitude;
	}
	
	public double inflection()
	{
		return inflectionPoint;
	}
	
	public double dataInflection()
	{
		return dataInflectionValue;
	}
	
	/**
	 * The array given to the constructor is returned directly, so changes made by a caller are
	 * seen by this result.
	 */
	public double[] initialParameters()
	{
		return initialParams;
	}
	
	public double efficiencyFactor()
	{
		return efficiency;
	}
	
	public double slope()
	{
		return slopeValue;
	}
	public double offset()
	{
		return offsetValue;
	}
	
	/**
	 * Array of weights of each point of the curve
	 */
	public double[] s()
	{
		return weightValues;
	}
	
	/**
	 * The weighted sum of squared residuals from the fitted curve
	 */
	public double sse()
	{
		return sseValue;
	}
	
	/**
	 * Weighted linear regression on the fitted data
	 */
	public LinearRegression lineRegression()
	{
		return regression;
	}
	
	/**
	 * Points on the final fitted curve, at the x values of
	 * data points with weight over one half
	 */
	public List fitCurve()
	{
		return curvePoints;
	}
	
	/**
	 * The amplification ratio, see {@link ModelAmpFitting#fitModel(List, double, double, double[], boolean)} 
	 */
	public double amplificationRatio()
	{
		return amplificationRatioValue;
	}
	
	/**
	 * The amplification quality, see {@link ModelAmpFitting#fitModel(List, double, double, double[], boolean)} 
	 */
	public double amplificationQuality()
	{
		return amplificationQualityValue;
	}
	
	/**
	 * The cq value, see {@link ModelAmpFitting#fitModel(List, double, double, double[], boolean)} 
	 */
	public double cq()
	{
		return cqValue;
	}
	
	/**
	 * Start of the range of cycles used in the fit
	 */
	public double leadIn()
	{
		return leadInValue;
	}
	
	/**
	 * End of the range of cycles used in the fit
	 */
	public double leadOut()
	{
		return leadOutValue;
	}
	
	/**
	 * Constructor
	 */
	public ModelAmpFittingResult(
			double amplitude,
			double inflectionPoint,
			double efficiency,
			double slopeValue,
			double offsetValue,
			double[] weightsValues,
			double sseValue,
			LinearRegression regression,
			List curvePoints,
			double amplificationRatioValue,
			double amplificationQualityValue,
			double cqValue,
			double dataInflectionValue, 
			double leadInValue,
			double leadOutValue,
			double[] initialParameters)
	{
		this.amplitude = amplitude;
		this.inflectionPoint = inflectionPoint;
		this.efficiency = efficiency;
		this.slopeValue = slopeValue;
		this.offsetValue = offsetValue;
		this.weightValues = weightsValues;
		this.sseValue = sseValue;
		this.regression = regression;
		this.curvePoints = curvePoints;
		this.amplificationRatioValue = amplificationRatioValue;
		this.amplificationQualityValue = amplificationQualityValue;
		this.cqValue = cqValue;
		this.dataInflectionValue = dataInflectionValue;
		this.leadInValue = leadInValue;
		this.leadOutValue = leadOutValue;
		this.initialParams = initialParameters;
	}
}
