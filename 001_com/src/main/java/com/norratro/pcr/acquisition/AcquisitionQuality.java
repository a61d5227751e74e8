/*
 * Nine quality-versus-speed settings, indexed from 0 for highest quality to 8 for highest speed,
 * with display names loaded once by EnumNaming.
 */
package com.norratro.pcr.acquisition;

import java.util.EnumMap;

import org.tornetro.properties.change.Immutable;
import org.tornetro.util.EnumNaming;

public enum AcquisitionQuality implements Immutable {
	HIGHEST_QUALITY(0),
	VERY_HIGH_QUALITY(1),
	HIGH_QUALITY(2),
	QUITE_HIGH_QUALITY(3),
	NORMAL(4),
	QUITE_HIGH_SPEED(5),
	HIGH_SPEED(6),
	VERY_HIGH_SPEED(7),
	HIGHEST_SPEED(8);
	
	private final int index;

	AcquisitionQuality(int index) {
		this.index = index;
	}
	
	/**
	 * Each index equals the constant's declaration position, so it matches ordinal().
	 */
	public int index() {
		return index;
	}
	
	private static EnumMap<AcquisitionQuality, String> NAMES
		= EnumNaming.loadNames(AcquisitionQuality.class, values());
	
	@Override
	public String toString() {
		return NAMES.get(this);
	}
}
