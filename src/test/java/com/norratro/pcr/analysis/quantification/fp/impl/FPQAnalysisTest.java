/*
 * Checks the quantification analysis on simulated amplification. Wells 0-23 must be called
 * positive, with Cq gaps from well 0 within 0.3 of their midpoint gaps, and the flat wells 24-31
 * must be negative.
 */
package com.norratro.pcr.analysis.quantification.fp.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.cq.CQCall;
import com.norratro.pcr.analysis.cq.CQCallList;
import com.norratro.pcr.driver.impl.real.SimulatedRun;

class FPQAnalysisTest
{
	@Test
	void cqFollowsTheMidpoints() throws Exception
	{
		FPQAnalysis analysis = Analyses.run(SimulatedRun.amplificationProject(), FPQSettings.class);
		// Takes the first call list from the map, since the project has a single target.
		CQCallList calls = analysis.calls().get().values().iterator().next();
		double cq0 = calls.get(0).cq().get();
		for (int well = 0; well < 32; well++)
		{
			CQCall call = calls.get(well);
			if (well < 24)
			{
				assertTrue(call.positive().get(), "well " + well);
				// Only differences are compared, so any constant offset between Cq and the sigmoid
				// midpoint cancels. For example, well 8 should sit 8 × 0.25 = 2 cycles after well
				// 0.
				assertEquals(SimulatedRun.midpoint(well) - SimulatedRun.midpoint(0), call.cq().get() - cq0, 0.3, "well " + well);
			}
			else
				assertFalse(call.positive().get(), "well " + well);
		}
	}
}
