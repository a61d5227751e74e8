package com.norratro.pcr.dye;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

/**
 * This is really an enum, used to indicate the source of a particular spectrum.
 * 
 */
public enum DyeSource {
	
	/**
	 * Stored by name in spec text, which parse reads via valueOf; keep the names stable.
	 */
	FACTORY_CALIBRATED,
	
	CUSTOM_CALIBRATED,
	
	;

	// Load the names once on startup, for use by toString
	private static EnumMap<DyeSource, String> NAMES = EnumNaming.loadNames(DyeSource.class,
			values());

	@Override
	public String toString() {
		return NAMES.get(this);
	}
}
