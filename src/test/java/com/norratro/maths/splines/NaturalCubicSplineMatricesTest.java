/*
 * Checks the natural cubic spline matrices, and the smoothing splines built from them, against the
 * same formulas worked out with dense Jama matrices. Data sit at unit-spaced x = 0 … n−1. N is the
 * basis from getBasis and Ω the penalty from getSecondDerivativeSquared, and a smoothing spline
 * with parameter λ solves (NᵀN + λΩ)c = Nᵀy, or the same system with the noise covariance V
 * weighted in. The results' values, residual sum of squares, GCV score (getVp), variances and
 * derivatives are compared entry by entry, and the dual-number version is checked against finite
 * differences.
 */
package com.norratro.maths.splines;

import static org.junit.jupiter.api.Assertions.*;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class NaturalCubicSplineMatricesTest {

	private static Matrix dense(BandedMatrix b) {
		Matrix m = new Matrix(b.getRowDimension(), b.getColumnDimension());
		for (int i = 0; i < b.getRowDimension(); i++) {
			for (int j = 0; j < b.getColumnDimension(); j++) {
				m.set(i, j, b.get(i, j));
			}
		}
		return m;
	}

	private static List<Vec> data(int n) {
		List<Vec> d = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			// Integer x gives the unit knot spacing that the penalty formula in the first test
			// relies on, and the sine on a trend gives the data curvature to smooth.
			d.add(Vecs.xy(i, Math.sin(0.7 * i) + 0.3 * i));
		}
		return d;
	}

	@Test
	void penaltyIsTheIntegralOfTheSquaredSecondDerivative() {
		int n = 9;
		Matrix f = dense(NaturalCubicSplineMatrices.getSecondDerivativeBasis(n));
		// f'' is linear between knots: the integral over [i, i+1] is (a^2 + ab + b^2) / 3
		Matrix expected = new Matrix(n, n);
		// Row i of f maps the coefficient vector to f''(x_i), so for rows a and b the form aᵀa +
		// bᵀb + ½(aᵀb + bᵀa) is the matrix of a² + ab + b², summed over the n − 1 unit intervals.
		for (int i = 0; i + 1 < n; i++) {
			Matrix a = f.getMatrix(i, i, 0, n - 1);
			Matrix b = f.getMatrix(i + 1, i + 1, 0, n - 1);
			Matrix ab = a.transpose().times(b);
			expected.plusEquals(a.transpose().times(a).plus(b.transpose().times(b))
					.plus(ab.plus(ab.transpose()).times(0.5)).times(1.0 / 3));
		}
		Matrix d = dense(NaturalCubicSplineMatrices.getSecondDerivativeSquared(n));
		assertEquals(0.0, d.minus(expected).normF(), 1e-12);
	}

	@Test
	void smoothingSplineMatchesTheDenseNormalEquations() {
		int n = 12;
		double lambda = 0.8;
		List<Vec> data = data(n);
		SplineResult r = NaturalCubicSplineMatrices.smoothingSpline(data, lambda, null, true, true, null, 0);

		Matrix nb = dense(NaturalCubicSplineMatrices.getBasis(n));
		// X = NᵀN + λΩ; the coefficients solve X c = Nᵀy and the fitted values are N c.
		Matrix x = nb.transpose().times(nb).plus(dense(NaturalCubicSplineMatrices.getSecondDerivativeSquared(n)).times(lambda));
		Matrix y = new Matrix(n, 1);
		for (int i = 0; i < n; i++) {
			y.set(i, 0, data.get(i).y());
		}
		Matrix c = x.solve(nb.transpose().times(y));
		Matrix fhat = nb.times(c);
		// The influence matrix A = N X⁻¹ Nᵀ maps y to the fitted values, and its trace gives the
		// effective degrees of freedom in the GCV denominator.
		Matrix influence = nb.times(x.inverse()).times(nb.transpose());
		double rss = Math.pow(fhat.minus(y).normF(), 2);
		double tr = influence.trace();

		assertEquals(0.0, r.getValues().minus(fhat).normF(), 1e-9);
		assertEquals(rss, r.getSSE(), 1e-9);
		// The GCV score is (RSS / n) / ((n − tr A) / n)².
		assertEquals(rss / n / Math.pow((n - tr) / n, 2), r.getVp(), 1e-9);
		assertEquals(0.0, r.getDerivative().minus(dense(NaturalCubicSplineMatrices.getDerivativeBasis(n)).times(c)).normF(), 1e-9);
		for (int i = 0; i < n; i++) {
			// Each value's variance is its influence diagonal times the residual variance estimate
			// RSS / n.
			assertEquals(influence.get(i, i) * rss / n, r.getValuesSigma2().get(i, 0), 1e-9, "i=" + i);
		}
	}

	@Test
	void smoothingSplineKeepsAStraightLine() {
		List<Vec> line = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			line.add(Vecs.xy(i, 3 - 0.5 * i));
		}
		// A line has zero second derivative, so the penalty costs nothing and even the large λ =
		// 50 leaves the line unchanged, with slope −0.5 and zero curvature at each knot.
		SplineResult r = NaturalCubicSplineMatrices.smoothingSpline(line, 50, null, true, false, null, 0);
		for (int i = 0; i < 10; i++) {
			assertEquals(3 - 0.5 * i, r.getValue(i), 1e-9);
			assertEquals(-0.5, r.getDerivative().get(i, 0), 1e-9);
			assertEquals(0.0, r.getSecondDerivative().get(i, 0), 1e-9);
		}
	}

	@Test
	void productOfSmallBandedMatricesMatchesTheDenseProduct() {
		// N^T V^-1 N of the correlated noise spline; with four points the end regions of the
		// operands cover whole diagonals of the product
		int n = 4;
		NearlyCirculantBandedMatrix nb = NaturalCubicSplineMatrices.getBasis(n);
		// getVinv(n, ρ) is the inverse of V with V_ij = e^(−ρ|i−j|), as the next test confirms.
		NearlyCirculantBandedMatrix vinv = NaturalCubicSplineMatrices.getVinv(n, 0.7);
		Matrix expected = dense(nb).transpose().times(dense(vinv)).times(dense(nb));
		assertEquals(0.0, dense(nb.transpose().times(vinv).times(nb)).minus(expected).normF(), 1e-12);
	}

	@Test
	void correlatedNoiseSplineMatchesTheDenseWeightedEquations() {
		int n = 12;
		// r = e^(−0.7) ≈ 0.497 is the correlation between neighbouring points, and it falls as
		// r^|i−j| with distance.
		double lambda = 0.8, rho = 0.7, r = Math.exp(-rho);
		Matrix v = new Matrix(n, n);
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				v.set(i, j, Math.pow(r, Math.abs(i - j)));
			}
		}
		Matrix vinv = dense(NaturalCubicSplineMatrices.getVinv(n, rho));
		assertEquals(0.0, vinv.times(v).minus(Matrix.identity(n, n)).normF(), 1e-12);

		List<Vec> data = data(n);
		Matrix y = new Matrix(n, 1);
		for (int i = 0; i < n; i++) {
			y.set(i, 0, data.get(i).y());
		}
		Matrix nb = dense(NaturalCubicSplineMatrices.getBasis(n));
		// With correlated noise, V⁻¹ weights the fit: X = NᵀV⁻¹N + λΩ.
		Matrix x = nb.transpose().times(vinv).times(nb).plus(dense(NaturalCubicSplineMatrices.getSecondDerivativeSquared(n)).times(lambda));
		Matrix fhat = nb.times(x.solve(nb.transpose().times(vinv).times(y)));
		Matrix e = fhat.minus(y);
		// The residuals are weighted the same way, as eᵀV⁻¹e, and the trace is taken of N X⁻¹ Nᵀ
		// V⁻¹.
		double rss = e.transpose().times(vinv).times(e).get(0, 0);
		double tr = nb.times(x.inverse()).times(nb.transpose()).times(vinv).trace();
		double gcv = rss / n / Math.pow((n - tr) / n, 2);

		SplineResult s = NaturalCubicSplineMatrices.smoothingSplineWithCorrelatedNoise(data, lambda, rho, false, false, null, 0);
		assertEquals(0.0, s.getValues().minus(fhat).normF(), 1e-9);
		assertEquals(rss, s.getSSE(), 1e-9);
		assertEquals(gcv, s.getVp(), 1e-9);
		// Seeding the dual number with derivative 1 tracks derivatives with respect to λ, and its
		// real part must equal the plain GCV score.
		assertEquals(gcv, NaturalCubicSplineMatrices.smoothingSplineWithCorrelatedNoise(data, new DualNumber(lambda, 1, 0), rho).getVp().real(), 1e-9);
	}

	@Test
	void dualGcvCarriesItsDerivativesAndNewtonFindsItsMinimum() {
		List<Vec> data = new ArrayList<>();
		for (int i = 0; i < 30; i++) {
			// The fast-varying second term acts as noise around a smooth sine, so smoothing has
			// something to remove.
			data.add(Vecs.xy(i, Math.sin(0.3 * i) + 0.2 * Math.sin(7.1 * i * i)));
		}
		double lambda = 2, h = 1e-3;
		DualSplineResult dual = NaturalCubicSplineMatrices.smoothingSpline(data, new DualNumber(lambda, 1, 0), null);
		double below = NaturalCubicSplineMatrices.smoothingSpline(data, lambda - h).getVp();
		double at = NaturalCubicSplineMatrices.smoothingSpline(data, lambda).getVp();
		double above = NaturalCubicSplineMatrices.smoothingSpline(data, lambda + h).getVp();
		assertEquals(at, dual.getVp().get(0), 1e-12);
		// The first-derivative entry is compared with a central difference at step h = 1e-3.
		assertEquals((above - below) / (2 * h), dual.getVp().get(1), 1e-6);
		// the third entry is the Taylor coefficient, half the second derivative
		assertEquals((above - 2 * at + below) / (h * h) / 2, dual.getVp().get(2), 1e-4);

		// The chosen λ must score no worse than λ scaled by 1.1 up or down, which checks that it
		// sits at a local minimum.
		SplineResult best = NaturalCubicSplineMatrices.optimizeVpNewton(data, 50, 1e-6);
		double l = best.lambda();
		assertTrue(best.getVp() <= NaturalCubicSplineMatrices.smoothingSpline(data, l * 1.1).getVp());
		assertTrue(best.getVp() <= NaturalCubicSplineMatrices.smoothingSpline(data, l / 1.1).getVp());
	}
}
