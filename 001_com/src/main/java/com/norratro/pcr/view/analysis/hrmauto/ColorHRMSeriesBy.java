package com.norratro.pcr.view.analysis.hrmauto;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

/**
 * Different ways in which HRM series may be colored
 *
 */
public enum ColorHRMSeriesBy {
	MANUAL_GENOTYPE,
	SAMPLE,
	CLASSIFIER,
	MOUNT,
	CORRESPONDENCE_CLUSTER;
	
	// Text to show when this is chosen
	private static EnumMap<ColorHRMSeriesBy, String> NAMES = EnumNaming.loadNames(ColorHRMSeriesBy.class, ColorHRMSeriesBy.values());
	
	/**
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// Returns null for any constant that has no loaded name.
		return NAMES.get(this);
	}
}
