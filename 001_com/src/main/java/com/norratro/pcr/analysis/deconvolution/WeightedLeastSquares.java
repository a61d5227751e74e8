package com.norratro.pcr.analysis.deconvolution;

import Jama.Matrix;

import com.norratro.pcr.PCR;

/**
 * Implementation of Weighted Least Squares method (SLE approach).
 * 
 * WeightedLeastSquares can solve an over-constrained system of linear equations
 * in a least-squares sense (minimizing sum of squared residuals).
 * 
 * It is given a matrix X and a vector of weights w. Let us consider optimizing 
 * parameters of some model function f(x, a_0, a_1, a_2, ..., a_N) which
 * depends linearly on a_0, ..., a_N.
 * 
 * Given a column of M arguments X and corresponding column of M observed
 * values Y, mathematical model must relate them to the parameters to be found:
 * y = Xb, where Xb is the matrix multiplication so row y_i is the product
 * of a_0 + a_1 * X_{i,0} + a_2 * X_{i,1} + ... + a_N * X_{i,N-1} = y_i.
 * 
 * The solution is obtained by applying the following formula:
 * b = (X^T * W * X)^{-1} * X^T * W * y, where W is diagonal matrix containing 
 * the weights w_0, w_1, ..., w_{M-1} on the diagonal.
 *
 */
public class WeightedLeastSquares implements LinearDeconvolutionOperator {
	/**
	 * Source matrix - an argument for f, so X * b = y
	 */
	private final Matrix X;
	
	/**
	 * Result of multiplication X^T * W
	 */
	private final Matrix XTW;
	
	/**
	 * Result of multiplication X^T * W * X
	 */
	private final Matrix XTWX;
	
	/**
	 * Vector of weights
	 */
	private final double[] W;
	
	/**
	 * Constructs a WeightedLeastSquares solution technique object.
	 * 
	 * @param X the original matrix (source)
	 * @param w the weights
	 */
	public WeightedLeastSquares(Matrix X, double[] w) {		
		this.X = X;
		// X^T has one column per row of X, so w needs at least as many entries as X has rows.
		this.XTW = multiplyWithDiagonalMatrix(X.transpose(), w);
		this.XTWX = this.XTW.times(X);
		W = w;
	}
	
	/**
	 * Multiplies the source matrix M by the diagonal matrix of weights W 
	 * (in this order), assuming W contains the elements on the diagonal.
	 * Result is placed into a new Matrix instance.
	 * 
	 * @param M the source matrix
	 * @param w the weights
	 * @return result of multiplication M * W
	 */
	private Matrix multiplyWithDiagonalMatrix(Matrix M, double[] w) {
		// Copy keeps the caller's matrix unmodified; scaling column j by w[j] equals
		// right-multiplying by diag(w).
		Matrix res = M.copy();
		
		for(int j = 0; j < res.getColumnDimension(); j++) {
			double wj = w[j];
			for(int i = 0; i < M.getRowDimension(); i++) {
				res.set(i, j, res.get(i, j) * wj);
			}
		}
		
		return res;
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norratro.pcr.analysis.deconvolution.LinearDeconvolutionOperator
	 *      #solve(Jama.Matrix)
	 */
	@Override
	public Matrix solve(Matrix s) {
		try {
			// Solves the normal equations (X^T W X) b = X^T W s without forming an inverse; a
			// singular X^T W X makes Jama throw.
			return XTWX.solve(XTW.times(s));
		} catch(RuntimeException e) {
			// Any solver failure, including dimension mismatch, is reported as the same-group dye
			// error; the original exception is dropped.
			throw new RuntimeException(PCR.dyesFromSameGroupError() + " (AD)");
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norratro.pcr.analysis.deconvolution.LinearDeconvolutionOperator
	 *      #reconstructedSignal(Jama.Matrix)
	 */
	@Override
	public Matrix reconstructedSignal(Matrix a) {
		return X.times(a);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norratro.pcr.analysis.deconvolution.LinearDeconvolutionOperator
	 *      #errorMetric(Jama.Matrix)
	 */
	@Override
	public double errorMetric(Matrix s) {
		// Weighted root of squared residuals over the first column only, e.g. weights 1,4 and
		// residuals 3,1 give sqrt(9+4)=sqrt(13).
		Matrix rs = reconstructedSignal(solve(s));
		Matrix residuals = s.minus(rs);
		double res = 0.0;
		for(int i = 0; i < residuals.getRowDimension(); i++) {
			res += W[i] * residuals.get(i, 0) * residuals.get(i, 0);
		}
		
		return Math.sqrt(res);
	}
}
