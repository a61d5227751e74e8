package com.norratro.pcr.view.analysis.melt.auto;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

/**
 * Enumeration including elements defining series split for the Scatter plot data
 * 
 */
public enum ColorTmSeriesByAuto {
	
	/** series colored by melting temperature */
	TM,
	
	/** series colored by sample */
	SAMPLE;
	
	/** Map of names for the values */
	private static EnumMap<ColorTmSeriesByAuto, String> NAMES;
	
	static {
		 // Display names are loaded once per class, when the enum is first used.
		 NAMES = EnumNaming.loadNames(ColorTmSeriesByAuto.class, ColorTmSeriesByAuto.values());
	}
	
	/** 
	 * {@inheritDoc}
	 * <p>
	 * Matches {@link EnumNaming} naming for this type
	 */
	@Override
	public String toString() {
		// Returns the name loaded for this constant, or null if none was loaded.
		return NAMES.get(this);
	}
}
