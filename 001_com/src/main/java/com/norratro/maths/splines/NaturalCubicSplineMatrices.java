package com.norratro.maths.splines;

import Jama.Matrix;

import java.util.LinkedList;
import java.util.List;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Spline manipulations by means of matrix algebra, including automatic differentiation
 * and obtaining estimates of variance.
 */
public class NaturalCubicSplineMatrices {

	/**
	 * Return the matrix B that maps coefficients c (in the basis of Univariate Natural Cubic Splines) to the predicted-values of the spline model.
	 * @param nTotalPoints n
	 * @return B
	 */
	public static NearlyCirculantBandedMatrix getBasis(int nTotalPoints) {
		int p = 1;
		NearlyCirculantBandedMatrix b = new NearlyCirculantBandedMatrix(nTotalPoints, p);
		// setBand takes the band offset, the values at the start of the band, the values at the
		// end, and the constant interior value. Here the main diagonal is 1 at both ends and 2/3
		// inside.
		b.setBand(0, new double[] {1.}, new double[] {1.}, 2./3.);
		// The first and last rows hold only the end value 1, so the natural end conditions tie the
		// spline value to the end coefficient alone.
		b.setBand(1, new double[] {0.}, new double[] {1./6.}, 1./6.);
		b.setBand(-1, new double[] {1./6.}, new double[] {0.}, 1./6.);
		return b;
	}

	/**
	 * Get the matrix E that maps coefficients c to the derivatives of the predicted-values of the spline model.
	 * @param nTotalPoints n
	 * @return E
	 */
	public static NearlyCirculantBandedMatrix getDerivativeBasis(int nTotalPoints) {
		int p = 1;
		NearlyCirculantBandedMatrix e = new NearlyCirculantBandedMatrix(nTotalPoints, p);
		// Each interior derivative row is (-1/2, 0, 1/2), a centred difference of the
		// coefficients. The end rows use one-sided values.
		e.setBand(0, new double[] {-1.}, new double[] {1.}, 0.);
		e.setBand(1, new double[] {1.}, new double[] {0.5}, 0.5);
		e.setBand(-1, new double[] {-0.5}, new double[] {-1.}, -0.5);
		return e;
	}

	/**
	 * Get the matrix F that maps coefficients c to the second derivatives of the predicted-values of the spline model.
	 * @param nTotalPoints n
	 * @return F
	 */
	public static NearlyCirculantBandedMatrix getSecondDerivativeBasis(int nTotalPoints) {
		int p = 1;
		NearlyCirculantBandedMatrix f = new NearlyCirculantBandedMatrix(nTotalPoints, p);
		// Each interior second-derivative row is (1, -2, 1). The end rows are all zero, which
		// matches the natural-spline condition f'' = 0 at the ends.
		f.setBand(0, new double[] {0.}, new double[] {0.}, -2.);
		f.setBand(1, new double[] {0.}, new double[] {1.}, 1.);
		f.setBand(-1, new double[] {1.}, new double[] {0.}, 1.);
		return f;
	}

	/**
	 * Create the penalty matrix D. It is of bandwidth p = 3.
	 * @param nTotalPoints n
	 * @return D
	 */
	public static NearlyCirculantBandedMatrix getSecondDerivativeSquared(int nTotalPoints) {
		// D comes from products of two second-derivative rows, so it reaches three bands either
		// side of the diagonal. Its rows near the ends have two entries that differ from the
		// interior values on band ±1.
		int p = 3;
		NearlyCirculantBandedMatrix bigD = new NearlyCirculantBandedMatrix(nTotalPoints, p);
		bigD.setBand(0, new double[] {2./3.}, new double[] {2./3.}, 8./3.);
		bigD.setBand(1, new double[] {-7./6., -5./3.}, new double[] {-7./6., -5./3.}, -3./2.);
		bigD.setBand(-1, new double[] {-7./6., -5./3.}, new double[] {-7./6., -5./3.}, -3./2.);
		bigD.setBand(2, new double[] {1./3.}, new double[] {1./3.}, 0.);
		bigD.setBand(-2, new double[] {1./3.}, new double[] {1./3.}, 0.);
		bigD.setBand(3, new double[] {1./6.}, new double[] {1./6.}, 1./6.);
		bigD.setBand(-3, new double[] {1./6.}, new double[] {1./6.}, 1./6.);
		return bigD;
	}

	/**
	 * Create the inverse variance matrix V^{-1}, where V is an AR(1) process with correlation e^{-rho} on adjacent points.
	 * V^{-1} has a main diagonal and two minor diagonals, constant across i apart from the end points.
	 * @param nTotalPoints n
	 * @param rho e^-rho gives the correlation on adjacent points
	 * @return V^{-1}
	 */
	public static NearlyCirculantBandedMatrix getVinv(int nTotalPoints, double rho) {
		// r must lie below 1, so rho must be positive. rho = 0 gives r = 1 and a division by zero.
		double r = Math.exp(-rho);
		int p = 1;
		NearlyCirculantBandedMatrix vinv = new NearlyCirculantBandedMatrix(nTotalPoints, p);
		// This is the tridiagonal inverse of the AR(1) covariance. The corner entries are
		// 1/(1-r^2) and the interior entries are (1+r^2)/(1-r^2). For example, r = 0.5 gives
		// corners 4/3 and interior 5/3.
		vinv.setBand(0, new double[] {1./(1-r*r)}, new double[] {1./(1-r*r)}, 1+2*r*r/(1-r*r));
		// The off-diagonals have no special end values. Every entry is -r/(1-r^2), so -2/3 when r
		// = 0.5.
		vinv.setBand(1, new double[] {}, new double[] {}, -r/(1-r*r));
		vinv.setBand(-1, new double[] {}, new double[] {}, -r/(1-r*r));
		return vinv;
	}

	/**
	 * Build smoothing splines using the data and smoothing parameter lambda, without
	 * derivatives or diagonals.
	 * @param scaledData a list of (scaled) (x, y) pairs to fit a smoothing spline to
	 * @param lambda smoothing parameter, larger = smoother
	 * @return predicted points (fhat)
	 */
	public static SplineResult smoothingSpline(List<Vec> scaledData, double lambda) {
		return smoothingSpline(scaledData, lambda, null, false, false, null, 0.);
	}

	/**
	 * Build smoothing splines using the data, smoothing parameter lambda, and basis N.
	 * Optionally get the variance diagonals and predicted first/second derivatives.
	 *
	 * Finds the coefficients c that minimize ||y - Nc||^2 + lambda*c^T D c,
	 * i.e. c = (N^T N + lambda*D)^{-1} N^T y, and the fitted values fhat = Nc.
	 * The GCV score uses the trace of the influence matrix A = N (N^T N + lambda*D)^{-1} N^T.
	 *
	 * @param scaledData a list of (scaled) (x, y) pairs to fit a smoothing spline to
	 * @param lambda smoothing parameter, larger = smoother
	 * @param sigma2Latest use sigma^2 to obtain the risk instead of the GCV score, if non-null
	 * @param getPredictedDerivatives if true, will find the predicted derivatives
	 * @param getDiagonals if true, will find the diagonals of the influence matrix (used for standard error and critical values)
	 * @param diagonalsDataMap if non-null, records a use of this lambda
	 * @param diagonalFloor lower bound on the residual variance used to scale the diagonals
	 * @return predicted points (fhat)
	 */
	public static SplineResult smoothingSpline(List<Vec> scaledData,
			double lambda, Double sigma2Latest, boolean getPredictedDerivatives, boolean getDiagonals, SplineDataMap diagonalsDataMap, double diagonalFloor) {
		// The use is recorded before any work. It therefore counts even if the fit later fails.
		if (diagonalsDataMap != null) diagonalsDataMap.incUse(lambda);
		//1) Set y = (f(x_1), f(x_2), ..., f(x_n)).
		Matrix y = new Matrix(scaledData.size(), 1);
		int j = 0;
		for (Vec pt : scaledData) {
			// Only y is read. The x values are assumed equally spaced and in order, because the
			// bases depend only on n.
			y.set(j++, 0, pt.y());
		}
		NearlyCirculantBandedMatrix du, duT, F;
		if (getPredictedDerivatives) {
			//Used for first derivative:
			du = getDerivativeBasis(scaledData.size());
			//Used for first derivative diagonals:
			duT = du.transpose();
			//Used for second derivative:
			F = getSecondDerivativeBasis(scaledData.size());
		} else {
			du = null;
			duT = null;
			F = null;
		}
		//Define the basis matrix N
		NearlyCirculantBandedMatrix N = getBasis(scaledData.size());
		//	Define N^T
		NearlyCirculantBandedMatrix NT = N.transpose();
		//	Define penalty matrix D
		NearlyCirculantBandedMatrix D = getSecondDerivativeSquared(scaledData.size());
		//	Define X := N^T N + lambda*D
		NearlyCirculantBandedMatrix X = NT.times(N).plus(D.times(lambda));
		// Get LL^T decomposition: X = (N^T N + lambda*D) = L L^T
		BandedSymmetricCholeskyDecomposition chX = new BandedSymmetricCholeskyDecomposition(X);
		// calculateDiagonals must run before trace() or getDiagonalAsColumnVector() is used on
		// products that include chTrick.
		InverseTrick chTrick = new InverseTrick(chX);
		chTrick.calculateDiagonals();

		//Influence matrix A = N X^{-1} N^T
		MatrixMultiplication I = new MatrixMultiplication(
				new MatrixMultiplication(N, chTrick),
				NT);

		//Same product for the first derivative
		MatrixMultiplication Idu;
		if (getPredictedDerivatives) {
			// This product applies the derivative basis on both sides of X^{-1}, giving the
			// derivative variances. V^{-1} is not included here even in the correlated-noise
			// version.
			Idu = new MatrixMultiplication(new MatrixMultiplication(du, chTrick), duT);
		} else {
			Idu = null;
		}
		//2) Solve for coefficients
		// c = (N^T N + lambda*D)^{-1} N^T y
		//	Define right-hand side (N^T y)
		Matrix RHS = NT.matrixVectorMult(y);
		//Solve for c using N^T y and the decomposition of X.
		Matrix coeff = chX.solve(RHS);
		//Predicted values and derivatives from the coefficients
		Matrix fhat = N.matrixVectorMult(coeff);
		Matrix fhat_deriv = (getPredictedDerivatives ? du.matrixVectorMult(coeff) : null);
		Matrix fhat_second_deriv = (getPredictedDerivatives ? F.matrixVectorMult(coeff) : null);
		double n = scaledData.size();
		//Find residual sum of squares
		double rss = 0.;
		for (int i = 0; i < scaledData.size(); i++) rss += Math.pow(fhat.get(i, 0) - y.get(i, 0), 2.);
		//Find GCV criterion
		double tr = I.trace();
		// GCV = (RSS/n) / ((n - tr)/n)^2. For example, n = 10, rss = 2 and tr = 4 give 0.2 / 0.36
		// ≈ 0.556. When tr reaches n the denominator is zero and the score becomes infinite or
		// NaN.
		double gcv = rss/n/Math.pow((n - tr)/n,2.);
		double criter = gcv;
		//	If sigma^2 is known, use the risk estimate instead of the GCV score.
		if (sigma2Latest != null) {
			//sigma2Latest = residual variance
			criter = rss/n - 2*sigma2Latest/n*(n - tr) + sigma2Latest;
		}
		Matrix vpointsHat = null, Dvpoints = null;
		if (getDiagonals) {
			// The residual variance RSS/n scales the influence diagonals, but never drops below
			// diagonalFloor. A perfect fit (rss = 0) therefore still gives nonzero variances when
			// the floor is positive.
			vpointsHat = I.getDiagonalAsColumnVector().times(Math.max(rss/n, diagonalFloor));
			//	If we want the diagonals for the first derivative too, get them as well.
			if (getPredictedDerivatives) Dvpoints = Idu.getDiagonalAsColumnVector().times(Math.max(rss/n, diagonalFloor));
		}
		return new SplineResult(fhat, rss, gcv, criter, lambda, fhat_deriv, fhat_second_deriv, vpointsHat, Dvpoints);
	}

	/**
	 * Calculate the GCV (or sigma^2) criterion for the spline fit using dual numbers, for use in Newton-Raphson algorithm.
	 * @param scaledData a list of (scaled) (x, y) pairs to fit a smoothing spline to
	 * @param lambda smoothing parameter, larger = smoother
	 * @param sigma2Latest use sigma^2 to obtain the risk instead of the GCV score, if non-null
	 * @return f(x) and GCV score for these data at this lambda
	 */
	public static DualSplineResult smoothingSpline(List<Vec> scaledData,
			DualNumber lambda, Double sigma2Latest) {
		//	Find y = (f(x_1), f(x_2), ..., f(x_n)).
		Matrix y = new Matrix(scaledData.size(), 1);
		int j = 0;
		for (Vec pt : scaledData) {
			y.set(j++, 0, pt.y());
		}
		//	Define the basis matrix N
		NearlyCirculantBandedMatrix N = getBasis(scaledData.size());
		//	Define N^T
		NearlyCirculantBandedMatrix NT = N.transpose();
		//	Define penalty matrix D
		NearlyCirculantBandedMatrix D = getSecondDerivativeSquared(scaledData.size());
		//	Define X := N^T N + lambda*D
		DualNearlyCirculantBandedMatrix X = NT.times(N).plus(D.times(lambda));
		// Get LL^T decomposition: X = (N^T N + lambda*D) = L L^T
		DualBandedSymmetricCholeskyDecomposition chX = new DualBandedSymmetricCholeskyDecomposition(X);
		DualInverseTrick chTrick = new DualInverseTrick(chX);
		chTrick.calculateDiagonals();

		//Influence matrix A = N X^{-1} N^T
		DualMatrixMultiplication I = new DualMatrixMultiplication(
				new DualMatrixMultiplication(N, chTrick),
				NT);
		//2) Solve for coefficients
		// c = (N^T N + lambda*D)^{-1} N^T y
		//	Define right-hand side (N^T y)
		Matrix RHS = NT.matrixVectorMult(y);
		//Solve for c using N^T y and the decomposition of X.
		DualMatrix coeff = chX.solve(RHS);
		DualMatrix fhat = N.matrixVectorMult(coeff);
		double n = scaledData.size();
		//Find residual sum of squares
		DualNumber rss = DualNumber.ZERO;
		for (int i = 0; i < scaledData.size(); i++) {
			// The residual is built with dual arithmetic, so rss carries its derivatives with
			// respect to lambda.
			DualNumber eps = fhat.get(i, 0).minus(y.get(i, 0));
			rss = rss.plus(eps.times(eps));
		}
		//Find GCV criterion
		DualNumber tr = I.trace();
		// denom = (n - tr)/n. It carries its derivatives through to the GCV score.
		DualNumber denom = new DualNumber(n).minus(tr).times(1./n);
		DualNumber gcv = rss.times(1./n).divide(denom.times(denom));
		DualNumber criter = gcv;
		//	If sigma^2 is known, use the risk estimate instead of the GCV score.
		if (sigma2Latest != null) {
			// This subtracts 2*sigma^2*(n - tr)/n using denom.
			criter = rss.times(1./n).minus(denom.times(2.*sigma2Latest)).plus(sigma2Latest);
		}
		return new DualSplineResult(fhat, rss, gcv, criter, lambda);
	}

	/**
	 * Build smoothing splines using the data, smoothing parameter lambda and variance matrix V, the inverse of Vinv,
	 * which describes the AR(1) correlation structure of the residuals.
	 *
	 * Finds the values z = Nc that minimize (y-z)^T V^{-1} (y-z) + lambda*c^T D c,
	 * i.e. c = (N^T V^{-1} N + lambda*D)^{-1} N^T V^{-1} y.
	 *
	 * @param scaledData a list of (scaled) (x, y) pairs to fit a smoothing spline to
	 * @param lambda smoothing parameter, larger = smoother
	 * @param rho parameter controlling the correlation in V
	 * @param getPredictedDerivatives if true, will find the predicted derivatives
	 * @param getDiagonals if true, will find the diagonals of the influence matrix (used for standard error and critical values)
	 * @param diagonalsDataMap if non-null, records a use of this lambda
	 * @param diagonalFloor lower bound on the residual variance used to scale the diagonals
	 * @return fhat
	 */
	public static SplineResult smoothingSplineWithCorrelatedNoise(List<Vec> scaledData,
			double lambda, double rho,
			boolean getPredictedDerivatives, boolean getDiagonals, SplineDataMap diagonalsDataMap, double diagonalFloor) {
		if (diagonalsDataMap != null) diagonalsDataMap.incUse(lambda);

		//1) Set y = (f(x_1), f(x_2), ..., f(x_n)) as a column vector.
		Matrix y = new Matrix(scaledData.size(), 1);
		int j = 0;
		for (Vec pt : scaledData) {
			y.set(j++, 0, pt.y());
		}
		NearlyCirculantBandedMatrix vinv = getVinv(scaledData.size(), rho);

		NearlyCirculantBandedMatrix du, duT, F;
		if (getPredictedDerivatives) {
			//Used for first derivative:
			du = getDerivativeBasis(scaledData.size());
			//Used for first derivative diagonals:
			duT = du.transpose();
			//Used for second derivative:
			F = getSecondDerivativeBasis(scaledData.size());
		} else {
			du = duT = F = null;
		}
		//Define the basis matrix N
		NearlyCirculantBandedMatrix N = getBasis(scaledData.size());
		//	Define N^T
		NearlyCirculantBandedMatrix NT = N.transpose();
		//	Define N^T V^{-1}
		NearlyCirculantBandedMatrix NTvinv = NT.times(vinv);
		//	Define penalty matrix D
		NearlyCirculantBandedMatrix D = getSecondDerivativeSquared(scaledData.size());
		//	Define X := N^T V^{-1} N + lambda*D
		NearlyCirculantBandedMatrix X = (NT.times(vinv)).times(N).plus(D.times(lambda)).makeExactlySymmetric();
		// Get LL^T decomposition: X = L L^T
		BandedSymmetricCholeskyDecomposition chX = new BandedSymmetricCholeskyDecomposition(X);
		InverseTrick chTrick = new InverseTrick(chX);
		//Used for diag(A):
		chTrick.calculateDiagonals();

		//Influence matrix A = N X^{-1} N^T V^{-1}
		MatrixMultiplication I = new MatrixMultiplication(new MatrixMultiplication(N, chTrick), NTvinv);
		//Same product for the first derivative
		MatrixMultiplication Idu = (getPredictedDerivatives ?
				new MatrixMultiplication(new MatrixMultiplication(du, chTrick), duT) :
					null);

		//2) Solve for coefficients
		// c = (N^T V^{-1} N + lambda*D)^{-1} N^T V^{-1} y
		//Define right-hand side (N^T V^{-1} y)
		Matrix RHS = NTvinv.matrixVectorMult(y);
		//Solve for c using the decomposition of X.
		Matrix coeff = chX.solve(RHS);

		// fhat = Nc
		Matrix fhat = N.matrixVectorMult(coeff);

		Matrix fhat_deriv = (getPredictedDerivatives ? du.matrixVectorMult(coeff) : null);

		Matrix fhat_second_deriv = (getPredictedDerivatives ? F.matrixVectorMult(coeff) : null);
		//Find weighted residual sum of squares (fhat - y)^T V^{-1} (fhat - y)
		Matrix error = new Matrix(scaledData.size(), 1);
		for (int i = 0; i < scaledData.size(); i++) {
			error.set(i, 0, fhat.get(i, 0) - y.get(i, 0));
		}
		// Since V^{-1} is symmetric, the weighted residual sum is e^T V^{-1} e.
		Matrix vinvEps = vinv.matrixVectorMult(error);
		double rss = 0.;
		for (int i = 0; i < scaledData.size(); i++) {
			rss += error.get(i, 0)*vinvEps.get(i, 0);
		}
		//Find GCV criterion
		double tr = I.trace();
		// This is the same GCV formula as in smoothingSpline, applied to the weighted RSS. No
		// sigma^2 risk variant exists here, so the criterion and the GCV score are equal.
		double criter = rss/((double)scaledData.size())/Math.pow((((double)scaledData.size()) - tr)/((double)scaledData.size()),2.);

		Matrix vpointsHat = null, Dvpoints = null;
		if (getDiagonals) {
			vpointsHat = I.getDiagonalAsColumnVector().times(Math.max(rss/((double)scaledData.size()), diagonalFloor));
			if (getPredictedDerivatives) Dvpoints = Idu.getDiagonalAsColumnVector().times(Math.max(rss/((double)scaledData.size()), diagonalFloor));
		}
		return new SplineResult(fhat, rss, criter, criter, lambda, fhat_deriv, fhat_second_deriv, vpointsHat, Dvpoints);
	}

	/**
	 * Calculate the GCV criterion for the spline fit with correlated noise using dual numbers,
	 * for use in the Newton-Raphson algorithm.
	 * @param scaledData a list of (scaled) (x, y) pairs to fit a smoothing spline to
	 * @param lambda smoothing parameter, larger = smoother
	 * @param rho parameter controlling the correlation in V
	 * @return f(x) and GCV score for these data at this lambda
	 */
	public static DualSplineResult smoothingSplineWithCorrelatedNoise(List<Vec> scaledData,
			DualNumber lambda, double rho) {
		//	Find y = (f(x_1), f(x_2), ..., f(x_n)).
		Matrix y = new Matrix(scaledData.size(), 1);
		int j = 0;
		for (Vec pt : scaledData) {
			y.set(j++, 0, pt.y());
		}
		NearlyCirculantBandedMatrix vinv = getVinv(scaledData.size(), rho);
		//	Define the basis matrix N
		NearlyCirculantBandedMatrix N = getBasis(scaledData.size());
		//	Define N^T
		NearlyCirculantBandedMatrix NT = N.transpose();
		//	Define N^T V^{-1}
		NearlyCirculantBandedMatrix NTvinv = NT.times(vinv);
		//	Define penalty matrix D
		NearlyCirculantBandedMatrix D = getSecondDerivativeSquared(scaledData.size());
		//	Define X := N^T V^{-1} N + lambda*D
		DualNearlyCirculantBandedMatrix X = (NT.times(vinv)).times(N).plus(D.times(lambda)).makeExactlySymmetric();
		// Get LL^T decomposition: X = L L^T
		DualBandedSymmetricCholeskyDecomposition chX = new DualBandedSymmetricCholeskyDecomposition(X);
		DualInverseTrick chTrick = new DualInverseTrick(chX);
		chTrick.calculateDiagonals();

		//Influence matrix A = N X^{-1} N^T V^{-1}
		DualMatrixMultiplication I = new DualMatrixMultiplication(
				new DualMatrixMultiplication(N, chTrick),
				NTvinv);
		//Solve for coefficients and predicted values
		Matrix RHS = NTvinv.matrixVectorMult(y);
		DualMatrix coeff = chX.solve(RHS);
		DualMatrix fhat = N.matrixVectorMult(coeff);
		//Find weighted residual sum of squares (fhat - y)^T V^{-1} (fhat - y)
		DualMatrix error = new DualMatrix(scaledData.size(), 1);
		for (int i = 0; i < scaledData.size(); i++) {
			error.set(i, 0, fhat.get(i, 0).minus(y.get(i, 0)));
		}
		DualMatrix vinvEps = vinv.matrixVectorMult(error);
		double n = scaledData.size();
		DualNumber rss = DualNumber.ZERO;
		for (int i = 0; i < scaledData.size(); i++) {
			rss = rss.plus(error.get(i, 0).times(vinvEps.get(i, 0)));
		}
		//Find GCV criterion
		DualNumber tr = I.trace();
		DualNumber denom = new DualNumber(n).minus(tr).times(1./n);
		DualNumber criter = rss.times(1./n).divide(denom.times(denom));
		return new DualSplineResult(fhat, rss, criter, criter, lambda);
	}

	/**
	 * Use the Newton-Raphson algorithm on log(lambda) to minimize the GCV score of a spline fit with correlated noise.
	 * Steps outside the current bracket on log(lambda) are replaced by bisection towards the bracket bound.
	 * Stops when the relative change in lambda falls below targetError, lambda exceeds 1E10,
	 * the step is not finite, or maxIter is reached.
	 *
	 * At the end, fits the spline with the predicted derivatives and the diagonals.
	 *
	 * @param scaledData a list of (scaled) (x, y) pairs to fit a smoothing spline to
	 * @param maxIter to give up before convergence
	 * @param targetError relative change in lambda to be below as target
	 * @param rho parameter controlling the correlation in V
	 * @return predicted stuff
	 */
	public static SplineResult optimizeVpNewton(List<Vec> scaledData, int maxIter, double targetError, double rho) {
		//Setup dual number functional.
		DualNumber logLambda = new DualNumber(0., 1., 0.);
		DualNumber lambda = logLambda.exp();
		DualSplineResult newParams = null;
		//Bracket on log(lambda)
		double lowerBo = Double.NEGATIVE_INFINITY, upperBo = Double.POSITIVE_INFINITY;
		double prevRealLam = lambda.real();
		for (int i = 0; i < maxIter; i++) {
			newParams = smoothingSplineWithCorrelatedNoise(scaledData, lambda, rho);
			//Newton step on log(lambda) from the first and second derivatives of the criterion
			double deltaLam = -newParams.getVp().get(1)/(newParams.getVp().get(2)*2.);
			DualNumber nextLambda = new DualNumber(logLambda.real() + deltaLam, 1., 0.);
			// A zero second-derivative term gives an infinite or NaN step, and the search then
			// stops with the last accepted lambda.
			if (Double.isNaN(nextLambda.real()) || Double.isInfinite(nextLambda.real())) break;
			// A step that would leave the bracket goes halfway to the violated bound instead. The
			// bracket itself is then left unchanged.
			if (logLambda.real() + deltaLam < lowerBo) {
				nextLambda = new DualNumber((logLambda.real() + lowerBo)/2., 1., 0.);
			} else if (logLambda.real() + deltaLam > upperBo) {
				nextLambda = new DualNumber((logLambda.real() + upperBo)/2., 1., 0.);
			} else if (deltaLam < 0.){
				upperBo = Math.min(logLambda.real(), upperBo);
			} else if (deltaLam > 0.){
				lowerBo = Math.max(logLambda.real(), lowerBo);
			}
			logLambda = nextLambda;
			lambda = logLambda.exp();
			// Stops once lambda exceeds 1E10 or the change relative to the mean of old and new
			// lambda is below targetError. For example, lambdas 1.00 and 1.01 give 0.01/1.005 ≈
			// 0.00995.
			if (lambda.real() > (1E10) ||
					((Math.abs((lambda.real() - prevRealLam)/((lambda.real() + prevRealLam)/2.)) < targetError))) break;
			prevRealLam = lambda.real();
		}

		// The final fit uses prevRealLam, which is the lambda before the last step that triggered
		// the stop. It is also the last lambda if the loop ran out of iterations. With maxIter = 0
		// it is exp(0) = 1.
		return smoothingSplineWithCorrelatedNoise(scaledData, prevRealLam, rho, true, true, null, 0);
	}

	/**
	 * Use the Newton-Raphson algorithm to minimize the GCV score for spline fitting. Same as above but no rho.
	 * @param scaledData a list of (scaled) (x, y) pairs to fit a smoothing spline to
	 * @param maxIter to give up before convergence
	 * @param targetError relative change in lambda to be below as target
	 * @return predicted stuff
	 */
	public static SplineResult optimizeVpNewton(List<Vec> scaledData, int maxIter, double targetError) {
		//Setup dual number functional.
		DualNumber logLambda = new DualNumber(0., 1., 0.);
		DualNumber lambda = logLambda.exp();
		DualSplineResult newParams = null;
		//Bracket on log(lambda)
		double lowerBo = Double.NEGATIVE_INFINITY, upperBo = Double.POSITIVE_INFINITY;
		double prevRealLam = lambda.real();
		int i;
		for (i = 0; i < maxIter; i++) {
			newParams = smoothingSpline(scaledData, lambda, null);
			//Newton step on log(lambda) from the first and second derivatives of the criterion
			double deltaLam = -newParams.getVp().get(1)/(newParams.getVp().get(2)*2.);
			DualNumber nextLambda = new DualNumber(logLambda.real() + deltaLam, 1., 0.);
			if (Double.isNaN(nextLambda.real()) || Double.isInfinite(nextLambda.real())) break;
			// Steps that leave the bracket are halved toward the bound. Steps inside it tighten
			// the bound on the side they move away from.
			if (logLambda.real() + deltaLam < lowerBo) {
				nextLambda = new DualNumber((logLambda.real() + lowerBo)/2., 1., 0.);
			} else if (logLambda.real() + deltaLam > upperBo) {
				nextLambda = new DualNumber((logLambda.real() + upperBo)/2., 1., 0.);
			} else if (deltaLam < 0.){
				upperBo = Math.min(logLambda.real(), upperBo);
			} else if (deltaLam > 0.){
				lowerBo = Math.max(logLambda.real(), lowerBo);
			}
			logLambda = nextLambda;
			lambda = logLambda.exp();
			// Same stopping rule as the correlated-noise version: lambda above 1E10, or a relative
			// change below targetError.
			if (lambda.real() > (1E10) ||
					((Math.abs((lambda.real() - prevRealLam)/((lambda.real() + prevRealLam)/2.)) < targetError))) break;
			prevRealLam = lambda.real();
		}

		// Refits at the last lambda accepted before the stop, this time with derivatives and
		// diagonals.
		return smoothingSpline(scaledData, prevRealLam, null, true, true, null, 0.);
	}

	/**
	* A tester.
	* @param args
	*/
	public static void main(String[] args) {
	List<Vec> r = new LinkedList<Vec>();
		for(int i = 0; i < 10; i++) {
			// Ten equally spaced x values with uniform random y values, fitted at lambda = 1 with
			// no extras.
			Vec pt = Vecs.xy(i, Math.random());
			r.add(pt);
		}
		smoothingSpline(r, 1., null, false, false, null, 0.);
	}
}
