package com.norratro.pcr.dye;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

/**
 * Indicates which type of instrument a spectrum might be valid for.
 * 
 */
public enum DyeInstrumentType {
	
	/**
	 * The constant names are persisted through name() in spec text, so renaming one breaks parsing
	 * of existing data.
	 */
	LC_NANO,
	
	POTATO,
	
	PEANUT,
	
	FUSION,
	
	PEANUT_IMX224_REV_0,
	
	POTATO_RSO,
	
	;

	// Load the names once on startup, for use by toString
	private static EnumMap<DyeInstrumentType, String> NAMES = EnumNaming.loadNames(
			DyeInstrumentType.class, values());

	@Override
	public String toString() {
		return NAMES.get(this);
	}
}
