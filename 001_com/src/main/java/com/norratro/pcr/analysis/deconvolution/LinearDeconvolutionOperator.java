package com.norratro.pcr.analysis.deconvolution;

import Jama.Matrix;

/**
 * Fits dye amounts to a signal and reconstructs the signal from them.
 */
public interface LinearDeconvolutionOperator
{
	public Matrix solve(Matrix signal);
	public Matrix reconstructedSignal(Matrix s);
	/**
	 * @param signal
	 * @return error metric of applying this operator to a signal
	 */
	public double errorMetric(Matrix signal);
	
}
