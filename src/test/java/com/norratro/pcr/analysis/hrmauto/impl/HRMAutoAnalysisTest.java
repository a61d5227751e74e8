/*
 * Runs the automatic HRM analysis on a simulated melt where wells 0-15 melt at 76 and wells 16-31
 * at 79. It then checks that no cluster classifier is shared between the two groups.
 */
package com.norratro.pcr.analysis.hrmauto.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.driver.impl.real.SimulatedRun;

class HRMAutoAnalysisTest
{
	@Test
	void noClusterMixesTheTwoMeltTemperatures() throws Exception
	{
		HRMAutoAnalysis analysis = Analyses.run(SimulatedRun.meltProject(well -> well < 16 ? 76 : 79), HRMAutoAnalysisSettings.class);
		Set<Integer> low = new HashSet<Integer>();
		Set<Integer> high = new HashSet<Integer>();
		for (int well = 0; well < 32; well++)
			(well < 16 ? low : high).add(analysis.calls().get().get(well).classifier().get());
		assertTrue(Collections.disjoint(low, high), low + " and " + high);
	}
}
