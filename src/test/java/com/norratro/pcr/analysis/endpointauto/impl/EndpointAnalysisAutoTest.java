/*
 * Runs the automatic endpoint analysis with default settings on the simulated genotyping project
 * and checks all 32 wells against the known allele pattern.
 */
package com.norratro.pcr.analysis.endpointauto.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.endpointauto.EndpointCallAuto;
import com.norratro.pcr.driver.impl.real.SimulatedRun;

class EndpointAnalysisAutoTest
{
	@Test
	void callsTheAllelesThatAmplify() throws Exception
	{
		EndpointAnalysisAuto analysis = Analyses.run(SimulatedRun.genotypingProject(), EndpointAnalysisSettingsAuto.class);
		// The automatic settings choose which target comes first. When its dye is FAM the expected
		// calls keep their order; otherwise they swap.
		boolean fam = analysis.endpointSettings().get().target1().get().dye().get().name().get().equals("FAM");
		for (int well = 0; well < 32; well++)
		{
			EndpointCallAuto call = analysis.callsByWell().get().get(well).call().get();
			boolean allele1 = well < 8 || (well >= 16 && well < 24);
			boolean allele2 = well >= 8 && well < 24;
			assertEquals(fam ? allele1 : allele2, call.call1().get(), "well " + well);
			assertEquals(fam ? allele2 : allele1, call.call2().get(), "well " + well);
		}
	}
}
