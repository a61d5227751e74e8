package com.norratro.pcr.acquisition.fso.impl;

import com.norratro.pcr.dye.Dye;

import java.util.Set;

/**
 * Something which can extract dye signals from FSO readings
 * 
 *
 */
public interface DyeExtractor {

	/**
	 * Extract the amount of the given dye present in the
	 * FSO reading, using a known set of
	 * dyes, and be limited to specified dyes
	 * 
	 * @param dye target dye (must be in dyes)
	 * @param dyes set of all dyes
	 * @param values channel values
	 * @return dye level
	 * @throws DyeExtractionException if the dye cannot be extracted
	 *  (e.g. target is not in set)
	 */
	double extract(Dye dye, Set<Dye> dyes, double[] values) throws DyeExtractionException;

}
