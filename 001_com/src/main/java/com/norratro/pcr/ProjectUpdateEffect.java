package com.norratro.pcr;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

/**
 * Possible changes happening to a {@link Project}
 */
public enum ProjectUpdateEffect {
	/**
	 * Hold time changed to 10 seconds
	 */
	HOLD_EXTENDED_TO_10S,

	/**
	 * General effect
	 */
	GENERAL,

	/**
	 * A device summary has been updated
	 */
	DEVICE_SUMMARY_UPDATED;

	/**
	 * Display names are loaded once from this enum's class when the enum is initialised. Static
	 * initialisers run after the constants are created, so the map is ready before any toString
	 * call.
	 */
	private static EnumMap<ProjectUpdateEffect, String> NAMES = EnumNaming
			.loadNames(ProjectUpdateEffect.class,
					ProjectUpdateEffect.values());

	/**
	 * Returns the loaded display name rather than the constant name. Use name() when a stable
	 * identifier is needed.
	 */
	@Override
	public String toString() {
		return NAMES.get(this);
	}
}
