package com.norratro.fso.deconv;

import java.util.List;

/**
 * Takes the spectra for different dyes in order to deconvolute signals
 * from mixtures of those dyes at the levels of the individual dyes.
 */
public interface SpectrumDeconvolutor {
	
	/**
	 * Use the current dye configuration to deconvolute a spectrum
	 * 
	 * @param spectrum
	 * @return A set of amounts, for each dye, corresponding to this signal
	 * @throws InvalidDyeException if the value does not correspond in size to the
	 * correct number of channels
	 */
	public double[] deconvolute(double[] spectrum) throws InvalidDyeException;
	
	/**
	 * Set the dyes to be used
	 * 
	 * @param dyes
	 * @throws InvalidDyeException
	 */
	public void setDyes(List<double[]> dyes) throws InvalidDyeException;
	
	/**
	 * Get the used dyes
	 * @return
	 */
	public List<double[]> getDyes();
	
	/**
	 * Get the expected channel count
	 * @return
	 */
	public int getChannelCount();

}
