package com.norratro.pcr.acquisition.fso.impl;

import com.norratro.fso.deconv.InvalidDyeException;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Dye extractor which pre-multiplies spectra by filters
 * and then delegates to a {@link MatrixDyeExtractor}
 * built from the filtered dye spectra.
 *
 */
public class CorrelationMatrixDyeExtractor implements IndexedDyeExtractor {

	//Channel count per dye spectrum
	private int channelCount = -1;

	//Dye count
	private int dyeCount = -1;

	//Filter count
	private int filterCount = -1;

	//Spectra used for dyes, to allow us to make a notional mixture
	List<double[]> dyes;

	//Spectra used for filters
	List<double[]> filters;

	//Dye extractor working on filtered values
	MatrixDyeExtractor delegate;

	/**
	 * Create from filter and dye spectra
	 * 
	 * @param dyeSpectra
	 * @param filterSpectra
	 */
	public CorrelationMatrixDyeExtractor(List<double[]> dyeSpectra, List<double[]> filterSpectra) {
		// Validation runs first so the counts below can rely on at least one dye and one filter of
		// matching length.
		validateFiltersAndDyes(dyeSpectra, filterSpectra);

		dyes = dyeSpectra;
		filters = filterSpectra;

		// Valid because validation made every dye share the filters' channel count.
		channelCount = dyeSpectra.get(0).length;
		dyeCount = dyeSpectra.size();
		filterCount = filterSpectra.size();

		//Pre multiply all dye spectra by filters
		List<double[]> filteredSpectra = new LinkedList<double[]>();
		for (double[] dye : dyeSpectra) {
			// Each dye becomes a vector of filterCount correlations, e.g. 3 filters give 3 values
			// per dye whatever the channel count.
			filteredSpectra.add(filter(dye));
		}

		//Create extractor using filtered dyes
		delegate = new MatrixDyeExtractor(filteredSpectra);
	}

	/**
	 * Apply filters to given spectrum
	 * 
	 * @param spectrum
	 * @return {@link #filterCount} values
	 */
	private double[] filter(double[] spectrum) {
		double[] vals = new double[filterCount];

		// Each filtered value is the dot product of one filter with the spectrum, so the delegate
		// sees filterCount inputs.
		for (int fil = 0; fil < filterCount; fil++) {
			double[] filter = filters.get(fil);

			double sum = 0;
			for (int i = 0; i < channelCount; i++) {
				sum += filter[i] * spectrum[i];
			}

			vals[fil] = sum;
		} 

		return vals;
	}

	@Override
	public double extract(int dyeIndex, double[] channelValues) throws DyeExtractionException {
		// Readings must match calibration length, otherwise filtering would read out of range or
		// ignore channels.
		if (channelValues.length != channelCount) {
			throw new DyeExtractionException("Expected channel count of " + channelCount + " but received reading with " + channelValues.length + " channels.");
		}
		double[] filtered = filter(channelValues);

		return delegate.extract(dyeIndex, filtered);
	}

	@Override
	public int getChannelCount() {
		return channelCount;
	}
	
	@Override
	public int getDyeCount() {
		return dyeCount;
	}

	/**
	 * Make a combination of the dye spectra at given levels, by linear addition
	 * of channel values, with added random noise
	 * 
	 * @param dyeLevels level of each dye
	 * @param noiseAmplitude use 0d for no noise
	 * @param rngSeed
	 * @throws InvalidDyeException if the number of levels does not match the number of dyes
	 */
	public double[] makeNoisyCombination(double[] dyeLevels, double noiseAmplitude, long rngSeed) throws InvalidDyeException {
		// Levels are matched to dyes by list position, so they must follow the order the dye
		// spectra were given.
		if (dyeLevels.length != dyeCount) {
			throw new InvalidDyeException("Require same number of dye levels as dyes - we have " + dyeCount + " dyes, and received " + dyeLevels.length + " levels.");
		}

		//Add contribution of each dye to combination
		double[] vals = new double[channelCount];
		for (int i = 0; i < dyeCount; i++) {
			double levelDb = dyeLevels[i];
			double[] dye = dyes.get(i);

			for (int c = 0; c < channelCount; c++) {
				vals[c] += dye[c] * levelDb;
			}
		}

		//Add noise
		Random rng = new Random(rngSeed);
		for (int i = 0; i < vals.length; i++) {
			// Noise is uniform in [0, noiseAmplitude) and only ever adds.
			vals[i] += rng.nextDouble() * noiseAmplitude;
		}
		return vals;
	}

	/**
	 * Check dye spectra and filter spectra are valid
	 * 
	 * @param dyeSpectra
	 * @param filterSpectra
	 * @throws IllegalArgumentException if invalid
	 */
	private static void validateFiltersAndDyes(List<double[]> dyeSpectra, List<double[]> filterSpectra) throws IllegalArgumentException {

		final int filterCount = filterSpectra.size();
		if (filterCount < 1) {
			throw new IllegalArgumentException("Must specify at least one filter spectrum");
		}

		//Find filter channel count
		int filterChannels = filterSpectra.get(0).length;
		if (filterChannels < 1) {
			throw new IllegalArgumentException("Filter spectra must have at least one channel");
		}
		for (int f = 1; f < filterCount; f++) {
			int l = filterSpectra.get(f).length;
			if (l != filterChannels) {
				throw new IllegalArgumentException("All filter spectra must have same channel count. First spectrum has channel count " + filterChannels + " but spectrum " + f + " has channel count " + l);
			}
		}

		if (dyeSpectra.size() < 1) {
			throw new IllegalArgumentException("Must specify at least one dye spectrum");
		}

		//Check channel count of dyes
		for (int i = 1; i < dyeSpectra.size(); i++) {
			// Starts at 1, so the first dye spectrum's length is not compared with the filters.
			int l = dyeSpectra.get(i).length;
			if (l != filterChannels) {
				throw new IllegalArgumentException("All dye spectra must have same channel count as filters. Filters have channel count " + filterChannels + " but spectrum " + i + " has channel count " + l);
			}
		}

		// More dyes than filters would leave fewer equations than unknowns.
		if (dyeSpectra.size() > filterCount) {
			throw new IllegalArgumentException("Cannot accept more dyes than filters- received " + dyeSpectra.size() + " dyes and only " + filterCount + " filters");
		}
	}
}
