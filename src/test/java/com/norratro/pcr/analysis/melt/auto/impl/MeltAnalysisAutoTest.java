/*
 * Checks the automatic melt analysis by the strongest peak of each well. For wells 0-23 that peak
 * must lie within 0.3 of the well's simulated Tm. Wells 24-31 have no melt, so they must show no
 * peak or only one under a fifth of the weakest real peak.
 */
package com.norratro.pcr.analysis.melt.auto.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.Objects;

import org.junit.jupiter.api.Test;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.melt.MeltPeak;
import com.norratro.pcr.analysis.melt.impl.MeltCallAuto;
import com.norratro.pcr.driver.impl.real.SimulatedRun;

class MeltAnalysisAutoTest
{
	@Test
	void strongestPeaksAreAtTheMeltTemperatures() throws Exception
	{
		MeltAnalysisAuto analysis = Analyses.run(SimulatedRun.meltProject(), HMeltAnalysisSettingsAuto.class);
		// Smallest strongest-peak amplitude across the melting wells. It sets the bar that the
		// empty wells must stay well below.
		double weakest = Double.MAX_VALUE;
		for (int well = 0; well < 24; well++)
		{
			MeltPeak peak = strongest(analysis.calls().get().get(well));
			assertEquals(SimulatedRun.tm(well), peak.getTemperature(), 0.3, "well " + well);
			weakest = Math.min(weakest, peak.getAmplitude());
		}
		// wells with no melt show nothing of that size
		for (int well = 24; well < 32; well++)
		{
			MeltPeak peak = strongest(analysis.calls().get().get(well));
			assertTrue(peak == null || peak.getAmplitude() < weakest / 5, "well " + well);
		}
	}

	/**
	 * Returns the largest-amplitude peak of a call, skipping null entries. It returns null when
	 * the list holds no non-null peak.
	 */
	private static MeltPeak strongest(MeltCallAuto call)
	{
		return call.meltPeaksAuto().get().stream().filter(Objects::nonNull)
				.max(Comparator.comparingDouble(MeltPeak::getAmplitude)).orElse(null);
	}
}
