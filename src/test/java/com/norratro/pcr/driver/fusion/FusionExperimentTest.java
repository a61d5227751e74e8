/*
 * Checks that inserting a project ahead of one already in a fusion list moves the earlier
 * project's wells behind the inserted project's wells.
 */
package com.norratro.pcr.driver.fusion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.project.Project;

import org.junit.jupiter.api.Test;

class FusionExperimentTest
{
	@Test
	void keptWellsMoveBehindAProjectInsertedBeforeThem()
	{
		Project a = SimulatedRun.amplificationProject();
		Project b = SimulatedRun.amplificationProject();
		FusionProjectList projects = new FusionProjectList();
		FusionExperiment fusion = new FusionExperiment(projects);
		projects.add(a);
		projects.add(0, b);
		// Well 0 of the first-added project moves to index 32, because the inserted project brings
		// 32 wells ahead of it.
		assertEquals(32, fusion.lastWellStructureChange().newWellIndex(0));
	}
}
