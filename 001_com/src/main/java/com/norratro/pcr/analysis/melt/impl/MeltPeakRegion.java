package com.norratro.pcr.analysis.melt.impl;

import org.tornetro.graph.threshold.impl.HThresholdDefault;

/**
 * A melt peak region, defined as a horizontal threshold
 *
 */
public class MeltPeakRegion extends HThresholdDefault
{
	
	/**
	 * Creates a region with default values
	 */
	public MeltPeakRegion()
	{
	
	}
	
	/**
	 * Creates a region with the given values
	 * @param name name for the region
	 * @param leftX
	 * @param rightX
	 * @param threshold threshold for detecting the strongest melt peak in 
	 * this region
	 */
	public MeltPeakRegion(String name, double leftX, double rightX, double threshold)
	{
		// Left and right X bound the temperature range of the region; the threshold applies within
		// that range.
		super(name, leftX, rightX, threshold);
	}
}
