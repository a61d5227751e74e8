/*
 * Checks that PiecewiseLinearFit finds the exact cuts of three line pieces with two search steps,
 * and that PiecewiseLinearRegression ranks the true cut of a noisy kink highest, both plain and
 * orthogonal.
 */
package com.norratro.maths.curve;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class PiecewiseLinearFitTest {

	/** Three lines meeting at points 12 and 27 of 40: slopes 1, -2 and 0.5. */
	private static List<Vec> threeLines() {
		List<Vec> points = new ArrayList<>();
		for (int i = 0; i < 40; i++) {
			double x = 0.5 * i;
			double y = i < 12 ? x : i < 27 ? 6 - 2 * (x - 6) : -24 + 0.5 * (x - 13.5);
			points.add(Vecs.xy(x, y));
		}
		return points;
	}

	@Test
	void exactAndCoarseSearchesFindTheCuts() {
		// The search step of 3 must find the same cuts, 12 and 27, as the step of 1.
		for (int step : new int[] { 1, 3 }) {
			PiecewiseLinearFit fit = new PiecewiseLinearFit(threeLines(), 3, step);
			assertArrayEquals(new int[] { 12, 27 }, fit.getCutPoints(), "step " + step);
			assertEquals(0.0, fit.totalError(fit.getCutPoints()), 1e-9);
			// Moving the first cut one point off the true one must give a clearly nonzero error.
			assertTrue(fit.totalError(new int[] { 11, 27 }) > 0.1);
			// The parameters are the offset, then the slope: 6 - 2(x - 6) = 18 - 2x, and -24 +
			// 0.5(x - 13.5) = -30.75 + 0.5x.
			assertArrayEquals(new double[] { 0, 1 }, fit.getSegmentParameters(0), 1e-9);
			assertArrayEquals(new double[] { 18, -2 }, fit.getSegmentParameters(1), 1e-9);
			assertArrayEquals(new double[] { -30.75, 0.5 }, fit.getSegmentParameters(2), 1e-9);
		}
	}

	@Test
	void piecewiseRegressionFavoursTheTrueCut() {
		List<Vec> points = new ArrayList<>();
		for (int i = 0; i < 24; i++) {
			// a kink at point 9, with a little deterministic noise
			points.add(Vecs.xy(i, (i < 9 ? 2 * i : 18 - 0.5 * (i - 9)) + 0.05 * Math.sin(3.7 * i)));
		}
		for (boolean orthogonal : new boolean[] { false, true }) {
			PiecewiseLinearRegression r = new PiecewiseLinearRegression(1, points.size(), orthogonal);
			r.analyseAll(points);
			double[] d = r.cutDistribution(0);
			int best = 0;
			for (int i = 1; i < d.length; i++) {
				if (d[i] > d[best]) {
					best = i;
				}
			}
			// candidates are points 1 .. 22
			assertEquals(9, best + 1, "orthogonal " + orthogonal);
			double[] curve = r.approximationCurve(points);
			for (int i = 0; i < points.size(); i++) {
				// The sine noise is at most 0.05, so a fit with the right cut stays within 0.2 of
				// every point.
				assertEquals(points.get(i).y(), curve[i], 0.2, "orthogonal " + orthogonal + " i=" + i);
			}
		}
	}
}
