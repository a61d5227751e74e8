package com.norratro.pcr.analysis.hrm.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.hrm.HRMCall;
import com.norratro.pcr.driver.impl.real.SimulatedRun;

class HRMAnalysisTest
{
	@Test
	void normalisedCurvesFallThroughHalfAtTheMeltTemperatures() throws Exception
	{
		HRMAnalysis analysis = Analyses.run(SimulatedRun.meltProject(), HRMAnalysisSettings.class);
		// Only wells 0-23 melt; wells 24-31 have no half-height crossing to find.
		for (int well = 0; well < 24; well++)
		{
			HRMCall call = analysis.calls().get().get(well);
			List<Vec> curve = call.normalisedCurve().get();
			// The first point is taken as the top. half is the x of the last downward crossing of
			// top / 2 and stays NaN if there is none, which fails the assertion.
			double top = curve.get(0).y();
			double half = Double.NaN;
			for (int i = 1; i < curve.size(); i++)
				if (curve.get(i - 1).y() >= top / 2 && curve.get(i).y() < top / 2)
					half = curve.get(i).x();
			assertEquals(SimulatedRun.tm(well), half, 0.5, "well " + well);
		}
	}
}
