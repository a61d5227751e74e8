package com.norratro.pcr.analysis.deconvolution;

import Jama.Matrix;

/**
 * Basic linear least-squares solver (fixed computation)
 */
public class LeastSquares implements LinearDeconvolutionOperator
{
	private final Matrix X;
	private final Matrix XT;
	private final Matrix XTX;
	/**
	 * Generate linear least squares solver for
	 * deconvolution via the normal equations
	 *
	 * @param X deconvolution matrix
	 */
	public LeastSquares(Matrix X) {
		this.X = X;
		this.XT = X.transpose();
		// Normal-equation solve; XTX is singular, and solve throws, when X has dependent columns.
		this.XTX = this.XT.times(X);
	}

	/* (non-Javadoc)
	 * @see com.norratro.pcr.analysis.deconvolution.LinearDeconvolutionOperator#solve(Jama.Matrix)
	 */
	@Override
	public Matrix solve(Matrix s) {
		// Gives the least-squares coefficients, one row per column of X.
		return this.XTX.solve((this.XT.times(s)));
	}

	/* (non-Javadoc)
	 * @see com.norratro.pcr.analysis.deconvolution.LinearDeconvolutionOperator#reconstructedSignal(Jama.Matrix)
	 */
	@Override
	public Matrix reconstructedSignal(Matrix s) {
		return this.X.times(s);
	}

	/* (non-Javadoc)
	 * @see com.norratro.pcr.analysis.deconvolution.LinearDeconvolutionOperator#errorMetric(Jama.Matrix)
	 */
	@Override
	public double errorMetric(Matrix signal) {
		// Frobenius norm of the fitting residual.
		return signal.minus(this.reconstructedSignal(solve(signal))).normF();
	}
	
}
