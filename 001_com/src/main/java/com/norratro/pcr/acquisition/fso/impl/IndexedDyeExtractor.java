package com.norratro.pcr.acquisition.fso.impl;

/**
 * Extracts dye levels by dye index
 * Also throws DyeExtractionExceptions
 * 
 *
 */
public interface IndexedDyeExtractor {
	/**
	 * Extract a dye value
	 * @param index which dye to extract
	 * @param values channel values to extract from
	 * @return extracted dye level
	 */
	public double extract(int index, double[] values) throws DyeExtractionException;
	
	
	/**
	 * 
	 * @return number of channels required for {@link #extract(int, double[]) }
	 */
	public int getChannelCount();
	
	/**
	 * Number of dyes that can be extracted
	 * @return dye count
	 */
	public int getDyeCount();
}
