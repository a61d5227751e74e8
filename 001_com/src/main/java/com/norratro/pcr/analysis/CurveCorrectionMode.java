/*
 * Four curve correction choices whose toString returns a display name loaded per constant by
 * EnumNaming, not the constant's own name.
 */
package com.norratro.pcr.analysis;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

public enum CurveCorrectionMode 
{
	NONE, BACKGROUND, FULL, LEGACY;
	
	private static EnumMap<CurveCorrectionMode, String> NAMES = EnumNaming.loadNames(CurveCorrectionMode.class, CurveCorrectionMode.values());
	
	public String toString()
	{
		return NAMES.get(this);
	}
}
