/*
 * Runs the linear-fit melt caller on the sum of two logistic melts. It checks that two peaks are
 * found at 78 and 86, with heights near each melt's steepest negative slope.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import static org.junit.jupiter.api.Assertions.*;

import com.norratro.pcr.analysis.melt.MeltPeak;
import com.norratro.pcr.analysis.melt.impl.MeltCallAuto;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class MeltDiffLinearFitTest {

	@Test
	void findsBothMeltingTemperaturesAndTheirSlopes() {
		// two melts, at 78 and 86; the negative slope peaks at 6 / 3.2 and 4 / 3.2
		List<Vec> curve = new ArrayList<>();
		// 351 temperatures from 60 to 95 in steps of 0.1.
		for (int i = 0; i <= 350; i++) {
			double t = 60 + 0.1 * i;
			// A term a / (1 + e^((t - Tm) / 0.8)) falls fastest at Tm with slope -a / (4 * 0.8).
			// That gives 6 / 3.2 = 1.875 and 4 / 3.2 = 1.25.
			curve.add(Vecs.xy(t, 6 / (1 + Math.exp((t - 78) / 0.8)) + 4 / (1 + Math.exp((t - 86) / 0.8))));
		}
		MeltCallAuto call = MeltDiffLinearFit.call(curve, true, new ArrayList(), 4.0, 0.99, 0.15, new LinkedList(), 0);
		List<MeltPeak> peaks = call.meltPeaks().get();
		assertEquals(2, peaks.size());
		assertEquals(78, peaks.get(0).getTemperature(), 0.05);
		assertEquals(86, peaks.get(1).getTemperature(), 0.05);
		// smoothing lowers the peaks a little
		assertEquals(1.875, peaks.get(0).getAmplitude(), 0.1);
		assertEquals(1.25, peaks.get(1).getAmplitude(), 0.1);
		// The automatic peak list must hold as many entries as the final list.
		assertEquals(peaks.size(), call.meltPeaksAuto().get().size());
	}
}
