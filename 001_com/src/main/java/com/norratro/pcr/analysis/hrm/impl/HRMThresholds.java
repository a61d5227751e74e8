/*
 * Sets up a threshold object for HRM temperature thresholds: it passes a fixed name and range to
 * the parent and tags the min, max and name properties with a no-display metadata key.
 */
package com.norratro.pcr.analysis.hrm.impl;

import org.tornetro.graph.threshold.impl.HThresholdDefault;

/**
 * {@link HThresholdDefault} suitable for representing temperature thresholds for HRMs
 */
public class HRMThresholds extends HThresholdDefault
{

	public HRMThresholds()
	{
		// Defaults to 60.0 to 85.0 with growth 0.1 and delegates, so the metadata tagging lives in
		// one constructor only.
		this(60.0, 85.0, 0.1);
	}

	public HRMThresholds(double minX, double maxX, double growth)
	{
		super("HRM Thresholds", minX, maxX, growth);

		minX().features().putMetadata(
				"org.tornetro.view.bean.impl.NO_DISPLAY");
		maxX().features().putMetadata(
				"org.tornetro.view.bean.impl.NO_DISPLAY");

		name().features().putMetadata(
				"org.tornetro.view.bean.impl.NO_DISPLAY");

	}

}
