/*
 * Checks the function types against values worked out by hand: a spline through points given in
 * any x order, with its straight continuation beyond the outer knots, a quadratic fitted through
 * three points, and a normal peak with its area and running integral. Each function is evaluated
 * with applyPrimitive, and NormalPeakIntegral is checked against the peak it integrates.
 */
package com.norratro.maths.function;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class FunctionTest {

	@Test
	void naturalSplineThroughKnownPoints() {
		// Unsorted on purpose; the natural spline through (0,0),(1,1),(2,0) has S''(1) = -3,
		// so S(0.5) = -3/48 + 0.75 = 0.6875.
		List<Vec> points = Arrays.asList(Vecs.xy(2, 0), Vecs.xy(0, 0), Vecs.xy(1, 1));
		// The two extra arguments set the slopes used outside the knots: left of x=0 the test
		// expects 0 + 1·(x − 0), so −1 at x=−1, and right of x=2 it expects 0 − 1·(x − 2), so −2
		// at x=4.
		Spline s = new Spline(points, 1, -1);
		assertEquals(0.0, s.applyPrimitive(0), 1e-12);
		assertEquals(1.0, s.applyPrimitive(1), 1e-12);
		assertEquals(0.0, s.applyPrimitive(2), 1e-12);
		assertEquals(0.6875, s.applyPrimitive(0.5), 1e-12);
		// The data are symmetric about x=1, so x=1.5 must give the same value as x=0.5.
		assertEquals(0.6875, s.applyPrimitive(1.5), 1e-12);
		// outside the knots the given gradients apply
		assertEquals(-1.0, s.applyPrimitive(-1), 1e-12);
		assertEquals(-2.0, s.applyPrimitive(4), 1e-12);
	}

	@Test
	void splineKeepsAStraightLineOnUnevenKnots() {
		List<Vec> points = Arrays.asList(Vecs.xy(0, 1), Vecs.xy(0.5, 2), Vecs.xy(2, 5), Vecs.xy(2.25, 5.5),
				Vecs.xy(4, 9));
		Spline s = new Spline(points);
		// The step 0.125 is exact in binary, so every x is hit exactly, and the range runs one
		// unit past both outer knots (0 and 4) to cover the straight continuation as well.
		for (double x = -1; x <= 5; x += 0.125) {
			assertEquals(1 + 2 * x, s.applyPrimitive(x), 1e-12, "x=" + x);
		}
	}

	@Test
	void quadraticFromThreePoints() {
		// y = 2 - x + 3x^2
		Polynomial p = Polynomial.quadraticFromThreePoints(Vecs.xy(-1, 6), Vecs.xy(1, 4), Vecs.xy(3, 26));
		// parameter(i) is the coefficient of x^i; as a check, x=3 gives 2 − 3 + 27 = 26.
		assertEquals(2.0, p.parameter(0), 1e-12);
		assertEquals(-1.0, p.parameter(1), 1e-12);
		assertEquals(3.0, p.parameter(2), 1e-12);
	}

	@Test
	void normalPeakHalfHeightAndArea() {
		NormalPeak peak = new NormalPeak(5, 2, 3);
		assertEquals(3.0, peak.applyPrimitive(5), 1e-12);
		assertEquals(1.5, peak.applyPrimitive(5 + peak.halfHeightRadius()), 1e-12);
		// A left Riemann sum with step 0.01 over [−20, 30]; the test relies on the peak's tails
		// being negligible at both ends for it to match the exact area to 1e-9.
		double sum = 0;
		for (double x = -20; x < 30; x += 0.01) {
			sum += peak.applyPrimitive(x) * 0.01;
		}
		assertEquals(sum, peak.getArea(), 1e-9);
		assertEquals(1.0, peak.normalDistribution().getArea(), 1e-12);
		// the integral rises from 0 to the area, half way at the mean
		NormalPeakIntegral integral = new NormalPeakIntegral(5, 2, 3);
		assertEquals(peak.getArea() / 2, integral.applyPrimitive(5), 1e-12);
		assertEquals(peak.getArea(), integral.applyPrimitive(30), 1e-9);
		// A central difference with step 0.001 approximates the derivative of the integral, which
		// must be the peak itself at x=6.
		assertEquals(peak.applyPrimitive(6), (integral.applyPrimitive(6.001) - integral.applyPrimitive(5.999)) / 0.002, 1e-3);
		assertEquals(0.8427007929, NormalPeakIntegral.erf(1), 1e-7);
		// erf2 is held to a looser tolerance than erf and is checked at −1 to cover negative
		// arguments.
		assertEquals(-0.8427007929, NormalPeakIntegral.erf2(-1), 3e-5);
	}
}
