/*
 * Checks the plain and weighted least-squares solvers against a 4-by-2 matrix of two dye spectra.
 * Exact signals come back with zero error. A residual orthogonal to both columns changes only the
 * error. Weighted solutions match the weighted normal equations.
 */
package com.norratro.pcr.analysis.deconvolution;

import static org.junit.jupiter.api.Assertions.*;

import Jama.Matrix;

import org.junit.jupiter.api.Test;

class LeastSquaresTest {

	/** Two overlapping dye spectra over four channels. */
	private static final Matrix X = new Matrix(new double[][] { { 1, 0.2 }, { 0.6, 0.5 }, { 0.1, 1 }, { 0, 0.3 } });

	@Test
	void leastSquaresRecoversKnownAmountsAndMeasuresTheResidual() {
		LeastSquares ls = new LeastSquares(X);
		Matrix amounts = new Matrix(new double[][] { { 3 }, { -2 } });
		Matrix signal = X.times(amounts);
		assertEquals(0.0, ls.solve(signal).minus(amounts).normF(), 1e-12);
		assertEquals(0.0, ls.errorMetric(signal), 1e-12);
		// a residual orthogonal to both columns is left over entirely
		Matrix orthogonal = new Matrix(new double[][] { { -1.8 }, { 3 }, { 0 }, { -3.8 } });
		// Column 1 gives -1.8 + 1.8 + 0 + 0 = 0, and column 2 gives -0.36 + 1.5 + 0 - 1.14 = 0.
		assertEquals(0.0, X.transpose().times(orthogonal).normF(), 1e-12);
		assertEquals(0.0, ls.solve(signal.plus(orthogonal)).minus(amounts).normF(), 1e-12);
		// The unweighted error metric is the Euclidean norm of what is left over: sqrt(1.8² + 3² +
		// 3.8²).
		assertEquals(orthogonal.normF(), ls.errorMetric(signal.plus(orthogonal)), 1e-12);
	}

	@Test
	void weightedLeastSquaresMatchesTheWeightedNormalEquations() {
		double[] w = { 1, 4, 0.5, 2 };
		Matrix s = new Matrix(new double[][] { { 1 }, { 2 }, { -1 }, { 0.5 } });
		Matrix wm = new Matrix(4, 4);
		for (int i = 0; i < 4; i++) {
			wm.set(i, i, w[i]);
		}
		// Reference solution (XᵀWX)⁻¹XᵀWs, with the weights on the diagonal of W.
		Matrix expected = X.transpose().times(wm).times(X).solve(X.transpose().times(wm).times(s));
		WeightedLeastSquares wls = new WeightedLeastSquares(X, w);
		assertEquals(0.0, wls.solve(s).minus(expected).normF(), 1e-12);
		Matrix r = s.minus(X.times(expected));
		// The weighted error is sqrt(rᵀWr) for the residual of the reference fit.
		assertEquals(Math.sqrt(r.transpose().times(wm).times(r).get(0, 0)), wls.errorMetric(s), 1e-12);
	}
}
