package com.norratro.pcr.wells;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

/**
 * The type of a target
 */
public enum TargetType {
	/**
	 * Declaration order sets the sort order used by TargetAssignment.compareTo; reordering changes
	 * sorting.
	 */
	STANDARD,
	UNKNOWN,
	NEGATIVE;

	/**
	 * The textual names of each type of target
	 */
	private static EnumMap<TargetType, String> NAMES = EnumNaming.loadNames(TargetType.class, values());

	@Override
	public String toString() {
		// Display names come from EnumNaming rather than the constant names.
		return NAMES.get(this);
	}
}
