/*
 * Feeds a noisy Gaussian bump to the Newton search over the smoothing parameter and checks it ends
 * at a local minimum. Rebuilding the smoothing spline at the returned lambda must give the same
 * Vp, and lambdas 10% larger or smaller must give no lower Vp.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import static org.junit.jupiter.api.Assertions.*;

import com.norratro.maths.splines.NaturalCubicSplineMatrices;
import com.norratro.pcr.analysis.DetailedAnalysisProgressListener;
import com.norratro.pcr.analysis.DetailedProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class PeakSTDCallTest {

	/**
	 * Listener that discards every progress report.
	 */
	private static final DetailedAnalysisProgressListener QUIET = new DetailedAnalysisProgressListener() {
		@Override
		public void progress(double fraction) {
		}

		@Override
		public void progress(DetailedProgress fullDetails) {
		}
	};

	@Test
	void newtonSearchEndsAtTheGcvMinimum() {
		List<Vec> data = new ArrayList<>();
		for (int i = 0; i < 40; i++) {
			// Height-3 Gaussian centred at 20, plus a fixed 0.2 sin(5.3 i²) term standing in for
			// noise.
			data.add(Vecs.xy(i, 3 * Math.exp(-(i - 20) * (i - 20) / 30.0) + 0.2 * Math.sin(5.3 * i * i)));
		}
		NewtonResult r = PeakSTDCall.optimizeVpNewton(data, QUIET, 0, 1, "test", null, 100, 1e-6, new TreeMap());
		double lambda = r.result().lambda().real();
		double vp = r.result().getVp().real();
		assertEquals(NaturalCubicSplineMatrices.smoothingSpline(data, lambda).getVp(), vp, 1e-9);
		assertTrue(vp <= NaturalCubicSplineMatrices.smoothingSpline(data, lambda * 1.1).getVp());
		assertTrue(vp <= NaturalCubicSplineMatrices.smoothingSpline(data, lambda / 1.1).getVp());
	}
}
