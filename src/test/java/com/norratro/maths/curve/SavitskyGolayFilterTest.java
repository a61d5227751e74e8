/*
 * Checks that SavitskyGolayFilter and SavitskyGolayLeftEdgeFilter reproduce a quadratic and its
 * first and second derivatives exactly. It also checks that the all-points variant covers the
 * ends, and that filterAndFillCurve keeps the end points and smooths the inside.
 */
package com.norratro.maths.curve;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class SavitskyGolayFilterTest {

	/** y = 1 + 2x - 3x^2 at x = 0, 0.5, ..., 7.5 */
	private static List<Vec> quadratic() {
		List<Vec> curve = new ArrayList<>();
		for (int i = 0; i < 16; i++) {
			double x = 0.5 * i;
			curve.add(Vecs.xy(x, 1 + 2 * x - 3 * x * x));
		}
		return curve;
	}

	@Test
	void filterKeepsAPolynomialOfItsDegreeAndItsDerivatives() {
		List<Vec> curve = quadratic();
		// The spacing argument of 0.5 matches the x step of the samples.
		SavitskyGolayFilter filter = new SavitskyGolayFilter(3, 2, 0.5);
		List<Vec> smooth = filter.filterCurve(curve);
		// Three points are lost at each end, 16 - 6 = 10 outputs, so output j lines up with input
		// j + 3.
		assertEquals(curve.size() - 6, smooth.size());
		List<Vec> slope = filter.filterCurve(curve, 1);
		List<Vec> curvature = filter.filterCurve(curve, 2);
		for (int j = 0; j < smooth.size(); j++) {
			double x = curve.get(j + 3).x();
			assertEquals(x, smooth.get(j).x(), 1e-12);
			assertEquals(curve.get(j + 3).y(), smooth.get(j).y(), 1e-9);
			// For y = 1 + 2x - 3x², the slope is 2 - 6x and the curvature is -6.
			assertEquals(2 - 6 * x, slope.get(j).y(), 1e-9);
			assertEquals(-6, curvature.get(j).y(), 1e-9);
		}
		assertThrows(IllegalArgumentException.class, () -> filter.filter(curve, 5, 3));
	}

	@Test
	void allPointsExtrapolatesTheEdgePolynomials() {
		List<Vec> curve = quadratic();
		List<Vec> smooth = new SavitskyGolayFilter(3, 2, 0.5).filterCurveAllPoints(curve);
		assertEquals(curve.size(), smooth.size());
		for (int i = 0; i < curve.size(); i++) {
			assertEquals(curve.get(i).x(), smooth.get(i).x(), 1e-12);
			assertEquals(curve.get(i).y(), smooth.get(i).y(), 1e-9, "i=" + i);
		}
	}

	@Test
	void fillKeepsTheEdgesAndSmoothsTheMiddle() {
		List<Vec> curve = new ArrayList<>();
		for (int i = 0; i < 9; i++) {
			// The y values alternate 0, 1, 0, 1, ..., so any smoothing shows clearly.
			curve.add(Vecs.xy(i, i % 2));
		}
		List<Vec> filled = new SavitskyGolayFilter(1, 1, 1).filterAndFillCurve(curve);
		assertEquals(curve.size(), filled.size());
		// Both end points keep their original value of 0.
		assertEquals(0.0, filled.get(0).y(), 1e-12);
		assertEquals(0.0, filled.get(8).y(), 1e-12);
		for (int i = 1; i < 8; i++) {
			assertEquals(i, filled.get(i).x(), 1e-12);
			// A first-degree fit over three points gives their mean at the middle point. An even i
			// has neighbours 1 and 1 around its own 0, giving 2/3, and an odd i gives 1/3.
			assertEquals(i % 2 == 0 ? 2.0 / 3 : 1.0 / 3, filled.get(i).y(), 1e-12);
		}
	}

	@Test
	void leftEdgeFilterKeepsAPolynomialOfItsDegree() {
		List<Vec> curve = quadratic();
		SavitskyGolayLeftEdgeFilter filter = new SavitskyGolayLeftEdgeFilter(5, 2, 0.5);
		List<Vec> smooth = filter.filterCurve(curve);
		List<Vec> slope = filter.filterCurve(curve, 1);
		for (int j = 0; j < smooth.size(); j++) {
			double x = smooth.get(j).x();
			// The x of each output is read from the output itself, because the left-edge filter's
			// outputs need not line up with the inputs by a fixed offset.
			assertEquals(1 + 2 * x - 3 * x * x, smooth.get(j).y(), 1e-9);
			assertEquals(2 - 6 * x, slope.get(j).y(), 1e-9);
		}
	}
}
