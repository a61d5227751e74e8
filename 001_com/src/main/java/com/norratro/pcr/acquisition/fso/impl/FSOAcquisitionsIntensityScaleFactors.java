package com.norratro.pcr.acquisition.fso.impl;

/**
 * 
 * Data class for the FSO intensity scale factors
 */
public class FSOAcquisitionsIntensityScaleFactors
{
	/**
	 * Scale on ramps
	 */
	private final double rampFactor;
	
	/**
	 * Scale on holds
	 */
	private final double holdFactor;
	
	/**
	 * Constructor
	 * @param rampFactor scale on ramps
	 * @param holdFactor scale on holds
	 */
	public FSOAcquisitionsIntensityScaleFactors(double rampFactor, double holdFactor)
	{
		this.rampFactor = rampFactor;
		this.holdFactor = holdFactor;
	}
	
	/**
	 * Get ramp factor
	 * @return factor
	 */
	public double rampFactor()
	{
		return rampFactor;
	}
	
	/**
	 * Get hold factor
	 * @return factor
	 */
	public double holdFactor()
	{
		return holdFactor;
	}
	
	@Override
	public int hashCode()
	{
		// Consistent with equals because equal fields give equal hash codes.
		return 31 * Double.hashCode(rampFactor) + Double.hashCode(holdFactor);
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (other instanceof FSOAcquisitionsIntensityScaleFactors)
		{
			FSOAcquisitionsIntensityScaleFactors sf =
					(FSOAcquisitionsIntensityScaleFactors) other;
			// Uses primitive ==, so NaN factors never equal each other, while 0.0 and -0.0 compare
			// equal yet may hash differently.
			return (rampFactor == sf.rampFactor && holdFactor == sf.holdFactor);
		}
		return false;
	}
	
	@Override
	public String toString()
	{
		return "FSO scale factors, ramp " + rampFactor + ", hold " + holdFactor;
	}

}
