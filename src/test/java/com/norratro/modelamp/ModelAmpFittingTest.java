/*
 * Checks the logistic amplification model and its fitting on a noiseless curve made from known
 * parameters. partialDerivative is compared with central differences of predict, and fitCurve must
 * give back the parameters and the values derived from them.
 */
package com.norratro.modelamp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class ModelAmpFittingTest {

	/** amplitude, inflection, rate, drift, offset */
	private static final double[] TRUTH = { 1000, 22, Math.log(1.9), 2, 100 };

	@Test
	void partialDerivativesMatchDifferences() {
		// Both values of the first constructor flag are checked.
		for (boolean simple : new boolean[] { true, false }) {
			LogisticModel model = new LogisticModel(simple, false, 0, 0, 10);
			// One point lies before the inflection at 22, one near it and one after it.
			for (double x : new double[] { 10, 21.5, 30 }) {
				for (int p = 0; p < 5; p++) {
					double[] up = TRUTH.clone(), down = TRUTH.clone();
					up[p] += 1e-6;
					down[p] -= 1e-6;
					// A central difference with step 1e-6; the tolerance scales with the
					// derivative's size, so large and small derivatives are held to the same
					// relative accuracy.
					double difference = (model.predict(x, up) - model.predict(x, down)) / 2e-6;
					assertEquals(difference, model.partialDerivative(x, TRUTH, p), 1e-5 * (1 + Math.abs(difference)),
							"p=" + p + " x=" + x + " simple=" + simple);
				}
			}
		}
	}

	@Test
	void fitRecoversAKnownLogisticCurve() {
		LogisticModel model = new LogisticModel(true, false, 0, 0, 10);
		List<Vec> curve = new ArrayList<>();
		// Forty cycles of exact model values, so the fit has no noise to contend with.
		for (int cycle = 1; cycle <= 40; cycle++) {
			curve.add(Vecs.xy(cycle, model.predict(cycle, TRUTH)));
		}
		ModelAmpFitting fitting = new ModelAmpFitting(3, 1.0, 10, 2, 3, 0.01, false, Double.POSITIVE_INFINITY, 0,
				false, 0, false, true, -1, false, 0, false, 1.01, 3);
		ModelAmpFittingResult r = fitting.fitCurve(curve);
		assertEquals(TRUTH[0], r.amplification(), 1e-2);
		assertEquals(TRUTH[1], r.inflection(), 1e-4);
		assertEquals(TRUTH[2], r.efficiencyFactor(), 1e-5);
		assertEquals(TRUTH[3], r.slope(), 1e-3);
		assertEquals(TRUTH[4], r.offset(), 1e-2);
		// 22 − 1.317 / ln 1.9 − 2 ≈ 22 − 2.052 − 2 ≈ 17.95.
		assertEquals(TRUTH[1] - 1.317 / TRUTH[2] - 2, r.cq(), 1e-3);
		// Half the amplitude over the baseline at the inflection: 500 / (100 + 2·22) = 500 / 144 ≈
		// 3.47.
		assertEquals(TRUTH[0] / 2 / (TRUTH[4] + TRUTH[3] * TRUTH[1]), r.amplificationRatio(), 1e-4);
	}
}
