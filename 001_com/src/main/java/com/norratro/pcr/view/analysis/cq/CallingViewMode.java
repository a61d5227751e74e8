/*
 * Lists the calling view modes; toString returns each constant's display name, loaded through
 * EnumNaming.
 */
package com.norratro.pcr.view.analysis.cq;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

public enum CallingViewMode {
	
	QUALITY_INTENSITY, QUALITY_PERFORMANCE;
	
	@Override
	public String toString() {
		return NAMES.get(this);
	}
	private static EnumMap<CallingViewMode, String> NAMES = 
			EnumNaming.loadNames(CallingViewMode.class, values());

}
