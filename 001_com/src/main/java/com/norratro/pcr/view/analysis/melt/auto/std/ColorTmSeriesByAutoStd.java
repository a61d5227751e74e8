/*
 * Two constants whose printed text is looked up in a map that EnumNaming loads once for the class.
 */
package com.norratro.pcr.view.analysis.melt.auto.std;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

public enum ColorTmSeriesByAutoStd
{
	TM,
	SAMPLE;
	
	private static EnumMap<ColorTmSeriesByAutoStd, String> NAMES = 
		EnumNaming.loadNames(ColorTmSeriesByAutoStd.class, values());
	
	@Override
	public String toString()
	{
		// If the map has no entry for this constant, EnumMap.get returns null, and so does this
		// method.
		return NAMES.get(this);
	}
}
