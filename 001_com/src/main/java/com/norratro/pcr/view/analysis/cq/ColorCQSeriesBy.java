/*
 * Lists the ways CQ series can be colored; toString returns each constant's display name, loaded
 * through EnumNaming.
 */
package com.norratro.pcr.view.analysis.cq;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

public enum ColorCQSeriesBy {
	CQ, SAMPLE, TARGET, POSNEG, ASSIGNMENT;
	
	@Override
	public String toString() {
		return NAMES.get(this);
	}
	private static EnumMap<ColorCQSeriesBy, String> NAMES = 
			EnumNaming.loadNames(ColorCQSeriesBy.class, values());
}
