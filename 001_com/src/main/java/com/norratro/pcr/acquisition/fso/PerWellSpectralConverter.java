package com.norratro.pcr.acquisition.fso;

/**
 * Conversion may differ per well, so the well index is passed with each unmixed spectrum.
 */
public interface PerWellSpectralConverter {
	/**
	 * Convert an unmixed spectrum for a single well
	 */
	double[] convert(int wellIndex, double[] unmixedSpectrum);
}
