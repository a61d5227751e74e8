/*
 * Supplies an interval threshold for melt normalisation whose axis is tagged so table row views
 * omit it.
 */
package com.norratro.pcr.analysis.hrmauto.impl;

import org.tornetro.graph.threshold.impl.IntervalThresholdDefault;

/**
 * Default settings for an automatic nomalisation interval
 */
public class AutoMeltNormalisationInterval extends IntervalThresholdDefault
{
	public AutoMeltNormalisationInterval()
	{
		// Defaults span 60 to 70; the other constructor lets callers set their own name and
		// bounds.
		this("Melt Normalisation Interval", 60d, 70d);
	}

	public AutoMeltNormalisationInterval(String name, double minValue,
			double maxValue)
	{
		super(name, minValue, maxValue, 0);
		
		// Omit from views
		axis().features().putMetadata("OMIT_FROM_TABLE_ROW_VIEW");
	}
}
