package com.norratro.fso.deconv;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * SpectrumDeconvolutor that works using a transformation of the signal then
 * subsequently using a correlation matrix.
 * 
 * A matrix is built up which transforms an incoming reading to each dye, so
 * that the dot product of the transformed reading with a dye gives the correct quantity of
 * that dye, while the transformed reading is orthogonal to the other dyes.
 * 
 * This depends on the set of filters used to transform the reading being at least
 * as many rows as there are dyes, and the such that the resulting filtered
 * dyes can be deconvoluted.
 */
public class CorrelationMatrixSpectrumDeconvolutor implements SpectrumDeconvolutor {
	/**
	 * Channel count
	 */
	private int channelCount = -1;
	
	/**
	 * Dye count
	 */
	private int dyeCount = -1;
	
	/**
	 * Filter count
	 */
	private int filterCount = -1;
	
	/**
	 * Dyes
	 */
	List<double[]> dyes;
	
	/**
	 * Filters
	 */
	List<double[]> filters;
	
	/** 
	 * Internal deconvolutor - a DirectMatrixSpectrumDeconvolutor,
	 * using the filtered dyes as the dyes for this
	 */
	DirectMatrixSpectrumDeconvolutor delegate;
	
	/**
	 * Starts with all counts at -1 and empty lists, so any deconvolute before setFilters fails the
	 * channel count check instead of using stale data.
	 */
	public CorrelationMatrixSpectrumDeconvolutor() {
		// Clear the matrices
		invalidateAll();
		
		// Make the delegate
		delegate = new DirectMatrixSpectrumDeconvolutor();
	}
	
	/**
	 * Set the filters, which transform the input spectra into a set which can be
	 * deconvoluted
	 * 
	 * @param filters
	 * @throws InvalidDyeException
	 */
	public void setFilters(List<double[]> filters) throws InvalidDyeException {
		// Clearing first means a rejected filter list leaves this object with no filters, not the
		// previous ones, and also drops any dyes set against the old filters.
		invalidateAll();
		
		if (filters.size() < 1) {
			throw new InvalidDyeException("Must specify at least one filter spectrum");
		}
		int firstDyeSize = filters.get(0).length;
		if (firstDyeSize < 1) {
			throw new InvalidDyeException("Filter spectra must have at least one channel");
		}
		
		for (int i = 1; i < filters.size(); i++) {
			int dyeSize = filters.get(i).length;
			if (dyeSize != firstDyeSize) {
				throw new InvalidDyeException("All filter spectra must have same channel count."
						+ " First spectrum has channel count " + firstDyeSize + " but"
						+ " spectrum " + i + " has channel count " + dyeSize);
			}
		}
		// Counts are set only after every filter passes the length check, so a failed call never
		// leaves a partial configuration.
		channelCount = firstDyeSize;
		this.filters = filters;
		filterCount = this.filters.size();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDyes(List<double[]> dyes) throws InvalidDyeException {
		invalidateDyes();
		
		// Dyes are filtered as soon as they are set, so filters must already exist; filterCount
		// stays -1 until setFilters succeeds.
		if (filterCount < 0 || filters.isEmpty()) {
			throw new InvalidDyeException("Must specify valid filters BEFORE dyes");	
		}
		
		if (dyes.size() < 1) {
			throw new InvalidDyeException("Must specify at least one dye spectrum");
		}

		for (int i = 0; i < dyes.size(); i++) {
			int dyeSize = dyes.get(i).length;
			if (dyeSize != channelCount) {
				throw new InvalidDyeException("All dye spectra must have same channel count as filters."
						+ " Filters have channel count " + channelCount + " but"
						+ " spectrum " + i + " has channel count " + dyeSize);
			}
		}
		// Each filter yields one row of the filtered dye matrix, so more dyes than filters would
		// give a matrix with more columns than rows, which the delegate rejects.
		if (dyes.size() > filterCount) {
			throw new InvalidDyeException("Cannot accept more dyes than filters"
					+ "- received " + dyes.size() + " dyes and only " + filterCount + " filters");
		}
		
		this.dyes = dyes;
		dyeCount = dyes.size();
		
		try {
			// This will perform the filtering and set up the delegate
			updateDelegate();
		} catch (InvalidDyeException e) {
			// Dyes are cleared again if the delegate cannot invert the filtered dyes, so getDyes
			// never reports dyes that cannot be deconvoluted.
			invalidateDyes();
			throw e;
		}
	}
	
	/**
	 * Update the delegate with new settings
	 * @throws InvalidDyeException 
	 */
	private void updateDelegate() throws InvalidDyeException {
		// Filter the dyes
		List<double[]> filteredDyes = new LinkedList<double[]>();
		// Each dye of channelCount values becomes a vector of filterCount values, so the delegate
		// sees filterCount as its channel count.
		for (double[] dye : dyes) {
			double[] filteredDye = filter(dye);
			filteredDyes.add(filteredDye);
		}
		// Set the delegate to deconvolute based on the filtered dyes
		delegate.setDyes(filteredDyes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double[] deconvolute(double[] reading)
			throws InvalidDyeException {
		// Check size
		if (reading.length != channelCount) {
			throw new InvalidDyeException("Expected channel count of "
					+ channelCount + " but received reading with "
					+ reading.length + " channels.");
		}
		
		// Transform using the filters
		double[] filtered = filter(reading);
	
		// Use the delegate
		return delegate.deconvolute(filtered);
	}
	
	
	/**
	 * Filter a spectrum, return the levels. Validation must already have been performed.
	 * @param levels
	 * @return the filtered levels, one per filter
	 */
	private double[] filter(double[] levels) {
		// Output length is filterCount, not channelCount; for example 121 channels and 5 filters
		// give a 5-element vector.
		double[] result = new double[filterCount];
		// For each filter (which will be a row of the correlation matrix)
		for (int filterIdx = 0; filterIdx < filterCount; filterIdx++) {
			// Take the dot product of this with the input levels
			double[] filter = filters.get(filterIdx);
			double amount = 0;
			// Relies on every filter having exactly channelCount entries, which setFilters
			// enforces.
			for (int idx = 0; idx < channelCount; idx++) {
				amount += filter[idx] * levels[idx];
			}
			result[filterIdx] = amount;
		}

		return result;
	}
	
	/**
	 * Invalidate the dyes and filters
	 */
	private void invalidateAll() {
		channelCount = -1;
		dyeCount = -1;
		filterCount = -1;
		dyes = new LinkedList<double[]>();
		filters = new LinkedList<double[]>();
		delegate = new DirectMatrixSpectrumDeconvolutor();
	}
	
	/**
	 * Invalidate the dyes only
	 */
	private void invalidateDyes() {
		dyeCount = -1;
		dyes = new LinkedList<double[]>();
		delegate = new DirectMatrixSpectrumDeconvolutor();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<double[]> getDyes() {
		return dyes;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getChannelCount() {
		return channelCount;
	}
	
	/**
	 * Make a noisy combination of the dyes
	 */
	public double[] makeNoisyCombination(double[] levels, double noise,
			long seed) throws InvalidDyeException {
		// Check level count
		if (levels.length != dyeCount) {
			throw new InvalidDyeException("Require same number of dye levels as dyes"
					+ " - we have " + dyeCount + " dyes, and received "
					+ levels.length + " levels.");
		}
		
		// Builds the clean mixture as the sum of each dye spectrum scaled by its level, in the
		// original channel space before filtering.
		double[] result = new double[channelCount];
		for (int dyeIdx = 0; dyeIdx < dyeCount; dyeIdx++) {
			double[] spectrum = dyes.get(dyeIdx);
			// TODO: More efficient matrix multiplication
			for (int channelIdx = 0; channelIdx < channelCount; channelIdx++) {
				result[channelIdx] += spectrum[channelIdx] * levels[dyeIdx];
			}
		}
		
		// A fixed seed gives the same noise each call, so tests are repeatable; noise is uniform
		// in [0, noise) and only ever adds, never subtracts.
		Random random = new Random(seed);
		for (int channelIdx = 0; channelIdx < channelCount; channelIdx++) {
			// TODO: Proper noise distribution?
			result[channelIdx] += random.nextDouble() * noise;
		}
		
		return result;
	}
	

}
