/*
 * Provides an interval threshold for melt normalisation that defaults to 60 to 70. Its axis
 * property is tagged so it is left out of table row views.
 */
package com.norratro.pcr.analysis.hrm.impl;

import org.tornetro.graph.threshold.impl.IntervalThresholdDefault;

public class MeltNormalisationInterval extends IntervalThresholdDefault
{

	public MeltNormalisationInterval()
	{
		this("Melt Normalisation Interval", 60, 70);
	}

	public MeltNormalisationInterval(String name, double startX, double endX)
	{
		super(name, startX, endX, 0);
		this.axis().features().putMetadata("OMIT_FROM_TABLE_ROW_VIEW");
	}
}
