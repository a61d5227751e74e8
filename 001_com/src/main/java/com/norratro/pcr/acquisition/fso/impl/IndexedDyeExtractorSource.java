package com.norratro.pcr.acquisition.fso.impl;

import java.util.List;

/**
 * Source of {@link IndexedDyeExtractor} instances
 */
public interface IndexedDyeExtractorSource {


	/**
	 * Create a {@link IndexedDyeExtractor}
	 * @param primaryEmission 
	 * @param secondaryEmission 
	 *
	 * @return new extractor
	 */
	IndexedDyeExtractor create(List<double[]> primaryEmission, List<double[]> secondaryEmission);
}
