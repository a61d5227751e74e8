/*
 * Builds three readings from two Gaussian dye references on 21 channels plus a constant background
 * of 0.5, with FAM drifted by 0.4 channel. It checks that adaptive deconvolution recovers each
 * dye's shift and cuts the residual. It then checks that a background-free reading unmixes into
 * its known amounts.
 */
package com.norratro.pcr.analysis.deconvolution;

import static org.junit.jupiter.api.Assertions.*;

import com.norratro.pcr.analysis.DetailedAnalysisProgressListener;
import com.norratro.pcr.analysis.DetailedProgress;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.dye.impl.DyeDefault;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class AdaptiveDeconvolutionTest {

	/**
	 * Unit-height Gaussian. FAM uses centre 7 and width 2.5; ROX uses centre 13 and width 3.
	 */
	private static double peak(double x, double centre, double width) {
		return Math.exp(-(x - centre) * (x - centre) / (2 * width * width));
	}

	@Test
	void findsTheShiftOfADriftedDyeAndItsAmount() {
		Dye fam = DyeDefault.makeExampleFAM();
		Dye rox = DyeDefault.makeExampleROX();
		Map<Dye, List<Double>> dyes = new HashMap<>();
		List<Double> famCurve = new ArrayList<>(), roxCurve = new ArrayList<>();
		List<Vec> background = new ArrayList<>();
		for (int j = 0; j <= 20; j++) {
			famCurve.add(peak(j, 7, 2.5));
			roxCurve.add(peak(j, 13, 3));
			background.add(Vecs.xy(j, 0.5));
		}
		dyes.put(fam, famCurve);
		dyes.put(rox, roxCurve);
		// FAM in the readings sits 0.4 of a channel to the left of its reference: shift +0.4
		double[][] amounts = { { 3, 1 }, { 1, 2 }, { 0.5, 4 } };
		List<List<Vec>> readings = new ArrayList<>();
		for (double[] a : amounts) {
			List<Vec> reading = new ArrayList<>();
			for (int j = 0; j <= 20; j++) {
				// Sampling FAM at j + 0.4 moves its peak to channel 6.6, 0.4 left of the
				// reference, which is reported as shift +0.4. ROX is not drifted, so its shift is
				// 0.
				reading.add(Vecs.xy(j, 0.5 + a[0] * peak(j + 0.4, 7, 2.5) + a[1] * peak(j, 13, 3)));
			}
			readings.add(reading);
		}
		DetailedAnalysisProgressListener quiet = new DetailedAnalysisProgressListener() {
			@Override
			public void progress(double fraction) {
			}

			@Override
			public void progress(DetailedProgress fullDetails) {
			}
		};
		AdaptiveDeconvolution ad = new AdaptiveDeconvolution(readings, background, dyes, 1e-4, 0, 400, 0, 0.1, quiet);
		assertEquals(0.4, ad.get(new DeconvolutionDataKey(fam, "Shift")).getNumericValue(), 0.01);
		assertEquals(0.0, ad.get(new DeconvolutionDataKey(rox, "Shift")).getNumericValue(), 0.01);
		// Fitting the shifts must bring the residual below 5% of the residual before shifting.
		assertTrue(ad.get(new DeconvolutionDataKey("Shifted Residual")).getNumericValue() < 0.05
				* ad.get(new DeconvolutionDataKey("Initial Residual")).getNumericValue());
		// Removing the 0.5 background by hand leaves 0.5 FAM and 4 ROX, the third row of amounts.
		List<Vec> third = new ArrayList<>();
		for (Vec v : readings.get(2)) {
			third.add(Vecs.xy(v.x(), v.y() - 0.5));
		}
		assertEquals(0.5, ad.deconvolve(third, fam), 0.01);
		assertEquals(4, ad.deconvolve(third, rox), 0.01);
	}
}
