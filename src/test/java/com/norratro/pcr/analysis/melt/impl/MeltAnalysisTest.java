/*
 * Checks the threshold-based melt analysis with one threshold added. Each of wells 0-23 must have
 * one peak within 0.3 of its simulated Tm, and wells 24-31 must report only null peaks.
 */
package com.norratro.pcr.analysis.melt.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import org.tornetro.graph.threshold.impl.HThresholdDefault;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.melt.MeltCall;
import com.norratro.pcr.driver.impl.real.SimulatedRun;

class MeltAnalysisTest
{
	@Test
	void peaksAtTheMeltTemperatures() throws Exception
	{
		// A single threshold is added, so each well's peak list holds one entry. Wells 0-23 get a
		// peak and the rest get null.
		MeltAnalysis analysis = Analyses.run(SimulatedRun.meltProject(), HMeltAnalysisSettings.class,
				settings -> settings.thresholds().get().add(new HThresholdDefault("Peak", 70, 90, 0.5)));
		for (int well = 0; well < 32; well++)
		{
			MeltCall call = analysis.calls().get().get(well);
			if (well < 24)
			{
				assertEquals(1, call.meltPeaks().get().size(), "well " + well);
				assertEquals(SimulatedRun.tm(well), call.meltPeaks().get().get(0).getTemperature(), 0.3, "well " + well);
			}
			else
				// a threshold with no peak gives a null peak
				assertTrue(call.meltPeaks().get().stream().allMatch(p -> p == null), "well " + well);
		}
	}
}
