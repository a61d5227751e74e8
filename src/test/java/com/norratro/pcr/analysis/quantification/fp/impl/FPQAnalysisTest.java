package com.norratro.pcr.analysis.quantification.fp.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.cq.CQCall;
import com.norratro.pcr.analysis.cq.CQCallList;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.TargetAssignment;
import com.norratro.pcr.wells.Well;

class FPQAnalysisTest
{
	/** Positive wells amplify with their midpoint a quarter cycle apart; wells from 24 on stay flat */
	static double midpoint(int well)
	{
		return 18 + 0.25 * well;
	}

	/** A 40-cycle project, one FAM target in every well, amplification with known midpoints */
	static Project amplificationProject()
	{
		Dye fam = SimulatedRun.dye("FAM");
		Project project = SimulatedRun.newProject(List.of(fam));
		project.experiment().get().profile().get().phases().get().add(SimulatedRun.cycling(40));
		SampleData data = project.experiment().get().sampleData().get();
		PCRTarget target = PCRTarget.make("Target", fam, java.awt.Color.RED, false);
		Sample sample = new Sample();
		data.targets().get().add(target);
		data.samples().get().add(sample);
		for (Well w : data.wells().get())
		{
			w.sample().set(sample);
			w.targets().get().put(target, TargetAssignment.unknown());
		}
		SimulatedRun.complete(project, List.of(fam),
				(well, dye, cycle) -> 1 + (well < 24 ? 10 / (1 + Math.exp(-(cycle - midpoint(well)))) : 0), null);
		return project;
	}

	@Test
	void cqFollowsTheMidpoints() throws Exception
	{
		Project project = amplificationProject();
		FPQAnalysis analysis = Analyses.run(project, FPQSettings.class);
		CQCallList calls = analysis.calls().get().values().iterator().next();
		double cq0 = calls.get(0).cq().get();
		for (int well = 0; well < 32; well++)
		{
			CQCall call = calls.get(well);
			if (well < 24)
			{
				assertTrue(call.positive().get(), "well " + well);
				assertEquals(midpoint(well) - midpoint(0), call.cq().get() - cq0, 0.2, "well " + well);
			}
			else
				assertFalse(call.positive().get(), "well " + well);
		}
	}
}
