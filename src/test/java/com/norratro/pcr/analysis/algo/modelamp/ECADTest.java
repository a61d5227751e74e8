package com.norratro.pcr.analysis.algo.modelamp;

import static com.norratro.pcr.analysis.algo.modelamp.CQUsingModelAmp.AMPLIFICATION;
import static com.norratro.pcr.analysis.algo.modelamp.CQUsingModelAmp.EFFICIENCY;
import static com.norratro.pcr.analysis.algo.modelamp.CQUsingModelAmp.OFFSET;
import static com.norratro.pcr.analysis.algo.modelamp.CQUsingModelAmp.SLOPE;
import static org.junit.jupiter.api.Assertions.*;

import com.norratro.pcr.analysis.cq.impl.CQCallDefault;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class ECADTest {

	/** 100 + 2t + 1000 / (1 + e^(-0.6 (t - 20))) sampled every 0.25 cycles */
	private static double amplification(double t) {
		return 100 + 2 * t + 1000 / (1 + Math.exp(-0.6 * (t - 20)));
	}

	private static double score(double amplitude) {
		List<Vec> curve = new ArrayList<>();
		// 161 points, cycles 0 to 40 in steps of 0.25.
		for (int i = 0; i <= 160; i++) {
			curve.add(Vecs.xy(0.25 * i, amplification(0.25 * i)));
		}
		Map<String, Double> params = new HashMap<>();
		params.put(AMPLIFICATION, amplitude);
		// An efficiency of e^0.6 matches the rate of 0.6. Slope 2 and offset 100 match the linear
		// part.
		params.put(EFFICIENCY, Math.exp(0.6));
		params.put(SLOPE, 2.0);
		params.put(OFFSET, 100.0);
		// subList(20, 140) covers cycles 5 to 34.75, around the rise at 20.
		return ECAD.score(new CQCallDefault(18.0, 0.0, true, params, curve, curve.subList(20, 140)), curve);
	}

	@Test
	void integralFitAgreesWithTheLogisticParameters() {
		// the running integrals of a logistic satisfy a linear relation whose roots give offset,
		// amplitude and rate, so parameters that match the curve score near zero
		double matched = score(1000);
		assertTrue(matched < 0.01, "score " + matched);
		// an amplitude of 1200 against the curve's 1000 is 200 / 1200 off
		assertEquals(1.0 / 6, score(1200), 0.01);
	}
}
