/*
 * Lists the RQ chart types; toString returns each constant's display name, loaded once through
 * EnumNaming.
 */
package com.norratro.pcr.view.analysis.cq;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

public enum RQChartType {
	AUTO, NORMALISED_RATIO, RATIO;
	
	@Override
	public String toString() {
		return NAMES.get(this);
	}
	
	private static EnumMap<RQChartType, String> NAMES = 
			EnumNaming.loadNames(RQChartType.class, values());
}
