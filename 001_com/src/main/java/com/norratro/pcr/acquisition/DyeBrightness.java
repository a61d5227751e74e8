/*
 * Nine brightness grades for a dye, indexed from 0 for brightest to 8 for faintest, with toString
 * returning names loaded once by EnumNaming.
 */
package com.norratro.pcr.acquisition;

import java.util.EnumMap;

import org.tornetro.properties.change.Immutable;
import org.tornetro.util.EnumNaming;

public enum DyeBrightness implements Immutable {
	BRIGHTEST(0),
	VERY_BRIGHT(1),
	BRIGHT(2),
	QUITE_BRIGHT(3),
	NORMAL(4),
	QUITE_FAINT(5),
	FAINT(6),
	VERY_FAINT(7),
	FAINTEST(8);
	
	private final int index;

	DyeBrightness(int index) {
		this.index = index;
	}
	
	public int index() {
		return index;
	}
	
	private static EnumMap<DyeBrightness, String> NAMES
		= EnumNaming.loadNames(DyeBrightness.class, values());
	
	@Override
	public String toString() {
		return NAMES.get(this);
	}
}
