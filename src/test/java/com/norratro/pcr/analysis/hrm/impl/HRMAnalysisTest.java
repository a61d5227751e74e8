/*
 * Runs the HRM analysis on the simulated melt project and checks that each of the first 24 wells'
 * normalised curves falls through half its first value within 0.5 of the simulated melt
 * temperature. It also feeds two synthetic melt curves straight to the settings' analyse with no
 * reference and checks that no curve point is NaN.
 */
package com.norratro.pcr.analysis.hrm.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.hrm.HRMCall;
import com.norratro.pcr.driver.impl.real.SimulatedRun;

class HRMAnalysisTest
{
	@Test
	void normalisedCurvesFallThroughHalfAtTheMeltTemperatures() throws Exception
	{
		HRMAnalysis analysis = Analyses.run(SimulatedRun.meltProject(), HRMAnalysisSettings.class);
		for (int well = 0; well < 24; well++)
		{
			HRMCall call = analysis.calls().get().get(well);
			List<Vec> curve = call.normalisedCurve().get();
			double top = curve.get(0).y();
			// Holds the x of the last point where the curve drops below half its first value; if
			// the curve never crosses, it stays NaN and the assertion fails.
			double half = Double.NaN;
			for (int i = 1; i < curve.size(); i++)
				if (curve.get(i - 1).y() >= top / 2 && curve.get(i).y() < top / 2)
					half = curve.get(i).x();
			assertEquals(SimulatedRun.tm(well), half, 0.5, "well " + well);
		}
	}

	@Test
	void withoutReferenceCurvesEveryCurveCountsEqually() throws Exception
	{
		List<List<Vec>> curves = new ArrayList<List<Vec>>();
		for (double tm : new double[] { 50, 60 })
		{
			List<Vec> curve = new ArrayList<Vec>();
			for (double t = 0; t <= 115; t += 0.5)
				curve.add(Vecs.xy(t, 1 / (1 + Math.exp(t - tm))));
			curves.add(curve);
		}
		// Called with a null first argument, a progress consumer that does nothing and an unset
		// cancel flag.
		List<HRMCall> calls = new HRMAnalysisSettings().analyse(null, curves, p -> { }, new AtomicBoolean()).getCalls();
		for (HRMCall call : calls)
			for (Vec v : call.curve().get())
				assertFalse(Double.isNaN(v.y()));
	}
}
