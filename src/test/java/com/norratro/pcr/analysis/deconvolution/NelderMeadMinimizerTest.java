/*
 * Minimises the Rosenbrock function with the Nelder–Mead search. The test checks that it reaches
 * (1, 1) and reports 2000 progress fractions, as many as the iteration limit passed in.
 */
package com.norratro.pcr.analysis.deconvolution;

import static org.junit.jupiter.api.Assertions.*;

import com.norratro.pcr.analysis.DetailedAnalysisProgressListener;
import com.norratro.pcr.analysis.DetailedProgress;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;

class NelderMeadMinimizerTest {

	@Test
	void findsTheMinimumOfTheRosenbrockValley() {
		Minimizable rosenbrock = new Minimizable() {
			@Override
			public double cost(Vec x) {
				// (1 - x)² + 100 (y - x²)², which is zero only at (1, 1) and lies along a narrow
				// curved valley.
				double a = 1 - x.val(0), b = x.val(1) - x.val(0) * x.val(0);
				return a * a + 100 * b * b;
			}

			@Override
			public int dimension() {
				return 2;
			}
		};
		List<Double> progress = new ArrayList<>();
		DetailedAnalysisProgressListener listener = new DetailedAnalysisProgressListener() {
			@Override
			public void progress(double fraction) {
				progress.add(fraction);
			}

			@Override
			public void progress(DetailedProgress fullDetails) {
			}
		};
		Vec min = NelderMeadMinimizer.minimize(rosenbrock, 2000, 0.5, listener);
		assertEquals(1.0, min.val(0), 1e-4);
		assertEquals(1.0, min.val(1), 1e-4);
		assertEquals(2000, progress.size());
	}
}
