/*
 * Runs the endpoint genotyping analysis on the simulated genotyping project through the test
 * helper, with the first two targets as the alleles. The first test checks the calls in all 32
 * wells. The second turns the first well into a genotype control with no sample and checks that it
 * gets no call entry.
 */
package com.norratro.pcr.analysis.endpoint.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.endpoint.EndpointCall;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.view.wells.TextIcon;
import com.norratro.pcr.wells.CqAndTmTAControl;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.TargetType;
import com.norratro.pcr.wells.Well;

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
			// The expected pattern runs in blocks of eight: wells 0-7 have allele 1 only, 8-15
			// allele 2 only, 16-23 both and 24-31 neither.
			assertEquals(well < 8 || (well >= 16 && well < 24), call.call1().get(), "well " + well);
			assertEquals(well >= 8 && well < 24, call.call2().get(), "well " + well);
		}
	}

	@Test
	void aGenotypeControlWellWithoutASampleIsLeftOut() throws Exception
	{
		Project project = SimulatedRun.genotypingProject();
		PCRTarget allele1 = project.experiment().get().sampleData().get().targets().get().get(0);
		PCRTarget allele2 = project.experiment().get().sampleData().get().targets().get().get(1);
		// well 1 is a genotype control for both alleles, and holds no sample
		CqAndTmTAControl control = new CqAndTmTAControl("Control", new TextIcon("C", Color.RED, Color.WHITE),
				TargetType.UNKNOWN, 0, CqAndTmTAControl.DONT_CARE, 0, 50, List.of(), "", true);
		// Index 0 of the wells list is the well the comment above calls well 1.
		Well well = project.experiment().get().sampleData().get().wells().get().get(0);
		// The control joins the experiment's control list before the well's targets refer to it.
		project.experiment().get().sampleData().get().controls().get().add(control);
		well.sample().set(null);
		well.targets().get().put(allele1, control);
		// Both alleles map to the same control.
		well.targets().get().put(allele2, control);
		EndpointAnalysis analysis = Analyses.run(project, EndpointAnalysisSettings.class, settings -> {
			settings.target1().set(allele1);
			settings.target2().set(allele2);
		});
		// The entry for that well is null, rather than a call holding false values.
		assertNull(analysis.callsByWell().get().get(0));
	}
}
