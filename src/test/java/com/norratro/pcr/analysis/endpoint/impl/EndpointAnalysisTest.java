package com.norratro.pcr.analysis.endpoint.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.endpoint.EndpointCall;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.wells.PCRTarget;

class EndpointAnalysisTest
{
	@Test
	void callsTheAllelesThatAmplify() throws Exception
	{
		Project project = SimulatedRun.genotypingProject();
		PCRTarget allele1 = project.experiment().get().sampleData().get().targets().get().get(0);
		PCRTarget allele2 = project.experiment().get().sampleData().get().targets().get().get(1);
		EndpointAnalysis analysis = Analyses.run(project, EndpointAnalysisSettings.class, settings -> {
			settings.target1().set(allele1);
			settings.target2().set(allele2);
		});
		for (int well = 0; well < 32; well++)
		{
			EndpointCall call = analysis.callsByWell().get().get(well).call().get();
			assertEquals(well < 8 || (well >= 16 && well < 24), call.call1().get(), "well " + well);
			assertEquals(well >= 8 && well < 24, call.call2().get(), "well " + well);
		}
	}
}
