package com.norratro.pcr.acquisition.fso.impl;

import java.util.LinkedList;
import java.util.List;

/**
 * Simple implementation of summed-variability
 * method.
 */
public class VarDyeExtractor implements IndexedDyeExtractor {

	final MPPIDyeExtractor extractor;
	
	/**
	 * Create with expected spectra for dyes
	 * 
	 * @param spectra
	 * @throws DyeExtractionException
	 */
	public VarDyeExtractor(List<double[]> spectra) throws DyeExtractionException {
		// For each spectrum, also add a copy moved to right by 2 channels
		List<double[]> deriv = new LinkedList<double[]>();
		// Each dye becomes two consecutive entries, the original at 2*i and the shifted copy at
		// 2*i+1, which getDyeCount and extract rely on.
		for (double[] s : spectra) {
			deriv.add(s);
			deriv.add(move(s, 2));
		}
		// Then use absolute extractor to extract
		this.extractor = new MPPIDyeExtractor(deriv);
	}
	
	private double[] move(double[] s, int offset) {
		double[] r = new double[s.length];
		// Positive offsets shift right and fill the vacated start with the first value; for
		// example, {1,2,3,4} moved by 2 becomes {1,1,1,2}.
		if (offset > 0) {
			for (int i = 0; i < offset; i++) {
				r[i] = s[0];
			}
			for (int i = offset; i < s.length; i++) {
				r[i] = s[i-offset];
			}
		} else {
			// Negative offsets shift left and pad the end with the last value; for example,
			// {1,2,3,4} moved by -1 becomes {2,3,4,4}.
			for (int i = 0; i < s.length + offset; i++) {
				r[i] = s[i-offset];
			}
			for (int i = s.length + offset; i < s.length; i++) {
				r[i] = s[s.length + offset - 1];
			}
		}
		return r;
	}

	@Override
	public int getChannelCount() {
		return extractor.getChannelCount();
	}

	@Override
	public int getDyeCount() {
		return extractor.getDyeCount() / 2;
	}

	@Override
	public double extract(int dyeIndex, double[] signals) throws DyeExtractionException {
		// A dye's signal is the sum of the extracted weights of its original and shifted spectra.
		return extractor.extract(dyeIndex * 2, signals) + extractor.extract(dyeIndex * 2 + 1, signals);
	}

}
