package com.norratro.pcr.dye;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

/**
 * This is really an enum, used to indicate how 'valid' a spectrum is by its scope of use.
 * 
 */

public enum DyeScope {
	
	/**
	 * Persisted by name in spec text; renaming a constant breaks parsing of stored specs.
	 */
	UNIVERSAL,
	
	INSTRUMENT_SPECIFIC,

	;

	// Load the names once on startup, for use by toString
	private static EnumMap<DyeScope, String> NAMES = EnumNaming.loadNames(DyeScope.class, values());

	@Override
	public String toString() {
		return NAMES.get(this);
	}
}
