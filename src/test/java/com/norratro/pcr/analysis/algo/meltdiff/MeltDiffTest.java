package com.norratro.pcr.analysis.algo.meltdiff;

import static org.junit.jupiter.api.Assertions.*;

import com.norratro.pcr.analysis.melt.MeltCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.graph.threshold.impl.HThresholdDefault;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class MeltDiffTest {

	private static final double TM = 82.37;

	/** Falling melt curve from 60 to 95 degrees, steepest at TM; its negative slope peaks at 2.5 there. */
	private static List<Vec> meltCurve() {
		List<Vec> curve = new ArrayList<>();
		for (int i = 0; i <= 175; i++) {
			// 176 points from 60 to 95 in steps of 0.2. TM lies between the samples 82.2 and 82.4.
			double t = 60 + 0.2 * i;
			// With scale 1, the steepest slope is 10 / 4 = 2.5.
			curve.add(Vecs.xy(t, 10 / (1 + Math.exp((t - TM)))));
		}
		return curve;
	}

	/** One window holding the peak with a low line, one holding it with a line above it, one without it. */
	private static final List<HThreshold> THRESHOLDS = Arrays.asList(new HThresholdDefault("low", 90, 75, 1),
			new HThresholdDefault("high", 75, 90, 3), new HThresholdDefault("away", 60, 70, 1));

	private static void assertCalls(MeltCall call) {
		// There is one entry per threshold, in threshold order, and null where no peak was called.
		assertEquals(3, call.meltPeaks().get().size());
		// The 0.02 tolerance is finer than the 0.2 sample spacing.
		assertEquals(TM, call.meltPeaks().get().get(0).getTemperature(), 0.02);
		assertNull(call.meltPeaks().get().get(1));
		assertNull(call.meltPeaks().get().get(2));
	}

	@Test
	void meltDiffFindsTheMeltingTemperature() {
		assertCalls(MeltDiff.call(meltCurve(), true, THRESHOLDS, 0.5));
	}

	@Test
	void meltDiffFastFindsTheMeltingTemperature() {
		// The fast variant is given a distribution built from the same 0.5.
		assertCalls(MeltDiffFast.call(meltCurve(), true, THRESHOLDS, MeltDiffFast.distribution(0.5)));
	}

	@Test
	void gaussEstimateFindsTheTwoSidedPeak() {
		// base 0.2 left and 0.5 right of a peak at 80 with widths 1.5 and 2.5; the estimate is from
		// area and moment sums, so close rather than exact
		List<Vec> curve = new ArrayList<>();
		for (int i = 0; i <= 350; i++) {
			double t = 60 + 0.1 * i;
			double w = t < 80 ? 1.5 : 2.5;
			curve.add(Vecs.xy(t, (t < 80 ? 0.2 : 0.5) + 3 * Math.exp(-(t - 80) * (t - 80) / (2 * w * w))));
		}
		GaussConstantEstimation e = GaussConstantEstimation.estimate(curve);
		// 80 is a sample point (index 200), so the break is expected exactly.
		assertEquals(80, e.breakX, 1e-9);
		assertEquals(1.5, e.leftWidth, 0.1);
		assertEquals(2.5, e.rightWidth, 0.1);
		assertEquals(0.2, e.leftBase, 0.02);
		assertEquals(0.5, e.rightBase, 0.02);
		// Base plus amplitude is the peak height on each side: 0.2 + 3 and 0.5 + 3.
		assertEquals(3.2, e.leftBase + e.leftAmplitude, 0.1);
		assertEquals(3.5, e.rightBase + e.rightAmplitude, 0.1);
	}
}
