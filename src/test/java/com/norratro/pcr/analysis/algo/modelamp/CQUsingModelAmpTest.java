/*
 * Checks legacy normalisation of a curve with a flat lead-in at 5 that steps to 100.
 */
package com.norratro.pcr.analysis.algo.modelamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.tornetro.vector.Vecs.xy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;

import com.norratro.pcr.analysis.cq.CQCall;
import com.norratro.pcr.analysis.cq.impl.CQCallDefault;

class CQUsingModelAmpTest {

	@Test
	void legacyNormalisationSubtractsTheMeanOfTheLeadInSamplesOnly() {
		// lead-in at 5 up to index 4, then the rise to 100
		List<Vec> curve = new ArrayList<Vec>();
		for (int i = 0; i < 10; i++) {
			curve.add(xy(i, i < 5 ? 5 : 100));
		}
		CQCall negative = new CQCallDefault(null, null, false, Collections.<String, Double>emptyMap(), curve);
		// The mean must come from lead-in samples only, all equal to 5, so the first point maps
		// from 5 to 0. Any sample at 100 in the mean would push it below 0.
		List<CQCall> normalised = CQUsingModelAmp.normaliseCallCurvesLegacy(Collections.singletonList(negative), 2, 4);
		assertEquals(0, normalised.get(0).curve().get().get(0).y(), 1e-9);
	}
}
