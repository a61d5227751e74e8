package com.norratro.pcr.analysis.hrmauto.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.driver.impl.real.SimulatedRun;

class HRMAutoAnalysisTest
{
	@Test
	void clustersTheTwoMeltTemperatures() throws Exception
	{
		HRMAutoAnalysis analysis = Analyses.run(SimulatedRun.meltProject(well -> well < 16 ? 76 : 79), HRMAutoAnalysisSettings.class);
		int a = analysis.calls().get().get(0).classifier().get();
		int b = analysis.calls().get().get(16).classifier().get();
		assertNotEquals(a, b);
		for (int well = 0; well < 32; well++)
			assertEquals(well < 16 ? a : b, analysis.calls().get().get(well).classifier().get(), "well " + well);
	}
}
