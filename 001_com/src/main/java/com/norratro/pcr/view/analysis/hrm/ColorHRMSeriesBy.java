package com.norratro.pcr.view.analysis.hrm;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

/**
 * Enumeration of considered methods of HRM plot series color
 * 
 * 
 */
public enum ColorHRMSeriesBy
{
	MANUAL_GENOTYPE,
	SAMPLE,
	;
	
	/**
	 * Display names are looked up per constant; a constant added without a matching name entry
	 * would make toString return null.
	 */
	private static EnumMap<ColorHRMSeriesBy, String> NAMES = EnumNaming
			.loadNames(ColorHRMSeriesBy.class, values());
	
	@Override
	public String toString()
	{
		return NAMES.get(this);
	}
}
