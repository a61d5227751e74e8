/*
 * Checks that the spectral derivative of a logistic melt curve matches the exact derivative at
 * every point and has its minimum at TM.
 */
package com.norratro.maths.FFTSmoothing;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class FFTSmootherTest {

	private static final double TM = 82.37;

	@Test
	void spectralDerivativeOfAMeltCurve() {
		// 10 / (1 + e^(t - TM)) at 256 points from 60 to 95; flat at both ends
		List<Vec> melt = new ArrayList<>();
		for (int i = 0; i < 256; i++) {
			double t = 60 + 35.0 * i / 255;
			// The exact derivative is -10 e / (1 + e)^2 with e = e^(t - TM). It is lowest at t =
			// TM, where it equals -2.5.
			melt.add(Vecs.xy(t, 10 / (1 + Math.exp(t - TM))));
		}
		List<Vec> spectrum = FFTSmoother.Differentiate1(melt);
		// a very wide filter keeps every frequency
		List<Vec> derivative = FFTSmoother.Differentiate2(melt, spectrum, new FFTGaussianFilter(1e6), false, 0);
		Vec peak = derivative.get(0);
		for (Vec v : derivative) {
			double e = Math.exp(v.x() - TM);
			assertEquals(-10 * e / ((1 + e) * (1 + e)), v.y(), 0.01, "at " + v.x());
			if (v.y() < peak.y()) {
				peak = v;
			}
		}
		// The tolerance is about one step of the 256-point grid, 35/256 or roughly 0.137.
		assertEquals(TM, peak.x(), 35.0 / 256);
	}
}
