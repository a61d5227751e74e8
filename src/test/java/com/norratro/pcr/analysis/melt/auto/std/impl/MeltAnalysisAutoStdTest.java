/*
 * Checks that the standard automatic melt analysis finds exactly one peak in each of wells 0-23,
 * within 0.3 degrees of the simulated Tm. It must find none in wells 24-31, where the simulation
 * has no melt.
 */
package com.norratro.pcr.analysis.melt.auto.std.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.melt.auto.std.MeltCallAutoStd;
import com.norratro.pcr.driver.impl.real.SimulatedRun;

class MeltAnalysisAutoStdTest
{
	@Test
	void findsThePeaksAtTheMeltTemperatures() throws Exception
	{
		MeltAnalysisAutoStd analysis = Analyses.run(SimulatedRun.meltProject(), HMeltAnalysisSettingsAutoStd.class);
		for (int well = 0; well < 32; well++)
		{
			MeltCallAutoStd call = analysis.calls().get().get(well);
			if (well < 24)
			{
				assertEquals(1, call.meltPeaksAuto().get().size(), "well " + well);
				// The peak point's x is compared against the Tm, so it is read as a temperature.
				assertEquals(SimulatedRun.tm(well), call.meltPeaksAuto().get().get(0).getPeak().x(), 0.3, "well " + well);
			}
			else
				assertEquals(0, call.meltPeaksAuto().get().size(), "well " + well);
		}
	}
}
