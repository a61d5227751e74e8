package com.norratro.pcr.acquisition;

import com.norratro.pcr.profile.Profile;

import java.util.List;

/**
 * Adds per-channel spectra to Acquisitions. The spectra methods return null, not an empty list,
 * when there is no data or the well is invalid, so callers must check for null. Unsupported
 * resolutions throw IllegalArgumentException instead.
 */
public interface SpectralAcquisitions extends Acquisitions {
	/**
	 * @param index index of the acquisitions
	 * @return iterable over spectral acquisitions at requested index
	 * @throws NoSuchAcquisitionException 
	 */
	Iterable<SpectralAcquisition> spectralContents(AcquisitionIndex index) throws NoSuchAcquisitionException;
	
	/**
	 * @return a list with entries each being an array containing the fluorescent-level data
	 * in the corresponding STAGEWIDE acquisition in the last cycling phase of the
	 * provided profile for the requested well, or null if there is no data or wellIndex does not correspond
	 * to a valid well.
	 * @throws IllegalArgumentException if the data is at a resolution not supported by the method
	 */
	List<double[]> cyclingSpectra(Profile profile, int wellIndex);

	/**
	 * @return a list with entries each being an array containing the fluorescent-level data
	 * in the corresponding WELLWIDE acquisition in the last cycling phase of the
	 * provided profile for the requested well, or null if there is no data or wellIndex does not correspond
	 * to a valid well.
	 * @throws IllegalArgumentException if the data is at a resolution not supported by the method or
	 * if the acquisition data in last cycle is done stagewide
	 */
	List<double[]> lastCyclingPhaseSpectra(Profile profile, int wellIndex);

	/**
	 * @return a list with entries each being an array containing the fluorescent-level data
	 * in the highest-resolution temperature difference equivalent in the corresponding melt phase of the
	 * provided profile for the requested well, or null if there is no data or wellIndex does not correspond
	 * to a valid well.
	 * @throws IllegalArgumentException if the data is at a resolution not supported by the method,
	 * if the run has multiple melt phases or if the melt phase involves more than one temperature
	 * at which acquisitions are made.
	 */
	List<double[]> meltSpectra(Profile profile, int wellIndex);
}
