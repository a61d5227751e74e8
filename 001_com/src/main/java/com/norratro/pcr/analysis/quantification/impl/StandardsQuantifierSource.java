/*
 * Names where a standards quantifier's points came from; each constant displays as a name loaded
 * once into a map by EnumNaming.
 */
package com.norratro.pcr.analysis.quantification.impl;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

/**
 * Where standards for a StandardsQuantifier came from
 */
public enum StandardsQuantifierSource {
	
	/**
	 * Used by create when the curve is fitted from the experiment's own standards.
	 */
	EXPERIMENT_STANDARDS,
	
	/**
	 * Used by the deserialisation constructor, which marks the quantifier as not derived.
	 */
	IMPORTED;
	
	private static EnumMap<StandardsQuantifierSource, String> NAMES = EnumNaming.loadNames(StandardsQuantifierSource.class, values());
	
    @Override
    public String toString() {
    	return NAMES.get(this);
    }

}
