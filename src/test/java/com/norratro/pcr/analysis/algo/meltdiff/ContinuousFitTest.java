/*
 * Tests the local-fit interpolator on 41 samples spaced 0.25 over [0, 10]. A straight line must
 * come back exactly with slope 2. For a curved sample, the integral must match a midpoint sum and
 * the derivative a central difference.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class ContinuousFitTest {

	/**
	 * With line set, the samples follow y = 1 + 2x; otherwise they follow sin x + 0.1 x², whose
	 * curvature keeps changing.
	 */
	private static List<Vec> sample(boolean line) {
		List<Vec> set = new ArrayList<>();
		for (int i = 0; i <= 40; i++) {
			double x = 0.25 * i;
			set.add(Vecs.xy(x, line ? 1 + 2 * x : Math.sin(x) + 0.1 * x * x));
		}
		return set;
	}

	@Test
	void localLegendreFitKeepsAStraightLine() {
		ContinuousFit fit = new ContinuousFit(sample(true), 1.5);
		for (double x = 0.1; x < 9.9; x += 0.7) {
			assertEquals(1 + 2 * x, fit.valueAt(x), 1e-9, "x=" + x);
			assertEquals(2, fit.derivativeAt(x), 1e-9, "x=" + x);
		}
		// The primitive of 1 + 2x is x + x², so from 1 to 9 the integral is (9 + 81) - (1 + 1) =
		// 88.
		assertEquals(8 + 81 - 1, fit.integrate(1, 9), 1e-9);
	}

	@Test
	void integralAndDerivativeAgreeWithTheValues() {
		ContinuousFit fit = new ContinuousFit(sample(false), 1.5);
		double sum = 0, step = 1e-4;
		// Midpoint rule with step 1e-4, about 66,000 slices between 1.3 and 7.9.
		for (double x = 1.3 + step / 2; x < 7.9; x += step) {
			sum += fit.valueAt(x) * step;
		}
		assertEquals(sum, fit.integrate(1.3, 7.9), 1e-6);
		// away from the piece centres, where the blend has kinks
		for (double x = 0.61; x < 9.5; x += 0.9) {
			assertEquals((fit.valueAt(x + 1e-6) - fit.valueAt(x - 1e-6)) / 2e-6, fit.derivativeAt(x), 1e-5, "x=" + x);
		}
	}
}
