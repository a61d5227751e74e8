package com.norratro.fso.deconv;

import Jama.Matrix;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * SpectrumDeconvolutor that works using a matrix inversion of the dyes.
 * This will give the least-squares best fit for the specified dyes. Larger
 * errors will be returned for channels which do not contain a dye (if
 * not all channels contain a dye) but the invalid response will I think be
 * mostly corrected by the channels with dyes.
 * 
 * If a channel is supplied with only one dye present, there MAY be some leakage onto other
 * channels, or negative values, but these should be small with enough dyes and less well-known
 * noise sources.
 * 
 * If a channel with dyes present is supplied, this should typically deconvolute correctly,
 * subject to the errors due to the basis functions used in the deconvolution.
 * 
 * TODO: Why not just make this a CorrelationMatrixSpectrumDeconvolutor using the identity
 * filter?
 */
public class DirectMatrixSpectrumDeconvolutor implements SpectrumDeconvolutor {
		
	/**
	 * Channel count
	 */
	int channelCount = -1;
	
	/**
	 * Dye count
	 */
	private int dyeCount = -1;
	
	/**
	 * Dyes
	 */
	List<double[]> dyes;
	
	/**
	 * Dye matrix
	 */
	Matrix D;
	
	/**
	 * Inverted dye matrix
	 */
	Matrix Dinv;
	
	/**
	 * Constructor
	 */
	public DirectMatrixSpectrumDeconvolutor() {
		// Leaves channelCount at -1 so deconvolute rejects every reading until setDyes succeeds.
		invalidate();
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
		// Convert the reading to a matrix
		Matrix rVector = new Matrix(reading, reading.length);
		// Multiply by inverse dye matrix
		Matrix dVector = this.Dinv.times(rVector);
		// Return as array again
		return dVector.getColumnPackedCopy();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDyes(List<double[]> dyes) throws InvalidDyeException {
		// Clearing first means a rejected dye list leaves no dyes rather than the previous ones.
		invalidate();
		
		if (dyes.size() < 1) {
			throw new InvalidDyeException("Must specify at least one dye spectrum");
		}
		int firstDyeSize = dyes.get(0).length;
		if (firstDyeSize < 1) {
			throw new InvalidDyeException("Dye spectra must have at least one channel");
		}

		for (int i = 1; i < dyes.size(); i++) {
			int dyeSize = dyes.get(i).length;
			if (dyeSize != firstDyeSize) {
				throw new InvalidDyeException("All dye spectra must have same channel count."
						+ " First spectrum has channel count " + firstDyeSize + " but"
						+ " spectrum " + i + " has channel count " + dyeSize);
			}
		}
		// D has one row per channel and one column per dye; more columns than rows cannot have
		// full column rank, so the solve would fail anyway.
		if (dyes.size() > firstDyeSize) {
			throw new InvalidDyeException("Cannot accept more dyes than channels"
					+ " - received " + dyes.size() + " dyes and only " + firstDyeSize + " channels");
		}
		
		this.dyes = dyes;
		channelCount = firstDyeSize;
		dyeCount = dyes.size();
		
		try {
			// This will set up D and D^-1
			makeMatrices();
		} catch (InvalidDyeException e) {
			// Inversion failed, so the counts already set above are reset to keep dyes, counts and
			// Dinv consistent.
			invalidate();
			throw e;
		}
	}
	
	/**
	 * Invalidate everything
	 */
	private void invalidate() {
		channelCount = -1;
		dyeCount = -1;
		dyes = new LinkedList<double[]>();
		D = null;
		Dinv = null;
	}
	
	/**
	 * Make or update the matrices for deconvolution
	 * @throws InvalidDyeException 
	 */
	private void makeMatrices() throws InvalidDyeException {
		// Make up the dyes into a matrix D, such that vectors in the
		// column space can be represented as
		// R = D * DV
		// Where R is a vector of intense readings for each channel
		// Where DV is a vector of levels of each dye
		// and thus where
		// DV = (D^t * D)^-1 * D^t * R
		D = new Matrix(channelCount, dyeCount);
		// Each dye becomes one column of D, so the dye order here fixes the order of levels
		// returned by deconvolute.
		for (int dyeIdx = 0; dyeIdx < dyeCount; dyeIdx++) {
			double[] dye = dyes.get(dyeIdx);
			for (int channelIdx = 0; channelIdx < channelCount; channelIdx++) {
				D.set(channelIdx, dyeIdx, dye[channelIdx]);
			}
		}
		// Jama inverse uses a least-squares solve when D has more rows than columns, and throws on
		// a rank-deficient D, for example two identical dye spectra.
		try {
			// For a non-square D this gives the least-squares pseudo-inverse
			Dinv = D.inverse();
		} catch (RuntimeException e) {
			// Might be singular to working precision
			throw new InvalidDyeException("Dyes cannot be deconvoluted"
					+ " - please check they do not have similar spectra");
		}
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
		
		double[] result = new double[channelCount];
		for (int dyeIdx = 0; dyeIdx < dyeCount; dyeIdx++) {
			double[] spectrum = dyes.get(dyeIdx);
			// TODO: More efficient matrix multiplication
			for (int channelIdx = 0; channelIdx < channelCount; channelIdx++) {
				result[channelIdx] += spectrum[channelIdx] * levels[dyeIdx];
			}
		}
		
		// A fixed seed makes the noise repeatable; values are uniform in [0, noise), so the noise
		// only ever raises readings.
		Random random = new Random(seed);
		for (int channelIdx = 0; channelIdx < channelCount; channelIdx++) {
			// TODO: Proper noise distribution?
			result[channelIdx] += random.nextDouble() * noise;
		}
		
		return result;
	}

}
