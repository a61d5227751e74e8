package com.norratro.pcr.acquisition.fso.impl;

import com.norratro.pcr.dye.Dye;

import java.util.Set;

/**
 * Interface generalizing the operation of a DyeExtractor, that is, an object
 * capable of extracting the signal from a specific dye out of the
 * observed spectrum using some internal strategy.
 */
public interface PerWellDyeExtractor {
	
	/**
	 * Extract the distribution for the dye, given a set of intensities
	 * observed for this well.
	 * 
	 * @param wellIndex - index of well data is from
	 * @param dye - needs to correspond to a {@link FSODyeCalibration}
	 * 	for this instance
	 * @param dyes - set that will be used for the extraction.
	 * @param intensities - the intensities, per detector channel
	 * @return the signal for the dye
	 * @throws DyeExtractionException if the extraction cannot be performed successfully
	 */
	public double extract(int wellIndex, Dye dye, Set<Dye> dyes, 
			double[] intensities) throws DyeExtractionException;
}
