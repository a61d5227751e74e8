/*
 * Acquisition modes; toString returns display names that EnumNaming loads once into a static map.
 */
package com.norratro.pcr.acquisition;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

public enum AcquisitionMode {
	NONE,
	SINGLE,
	CONTINUOUS;

	private static EnumMap<AcquisitionMode, String> NAMES
		= EnumNaming.loadNames(AcquisitionMode.class, values());
	
	@Override
	public String toString() {
		return NAMES.get(this);
	}
}
