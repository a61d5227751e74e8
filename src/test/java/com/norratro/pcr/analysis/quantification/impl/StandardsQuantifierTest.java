/*
 * Checks absolute quantification from a standard curve. Wells 0-3 are standards of 1 to 1000 whose
 * simulated midpoints move earlier by ln of the quantity. Wells 4-31 are unknowns sharing one
 * midpoint, and each estimate must fall near the quantity that midpoint implies.
 */
package com.norratro.pcr.analysis.quantification.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.quantification.AQCallList;
import com.norratro.pcr.analysis.quantification.fp.impl.FPQAnalysis;
import com.norratro.pcr.analysis.quantification.fp.impl.FPQSettings;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.TargetAssignment;
import com.norratro.pcr.wells.Well;

class StandardsQuantifierTest
{
	/** Standards of 1, 10, 100 and 1000 in wells 0-3; the level grows e-fold a cycle, so a quantity q amplifies ln q cycles earlier */
	static double midpoint(int well)
	{
		// For example, well 2 (quantity 100) sits at 25 - ln 100, about 20.39, and every unknown
		// sits at 21.5.
		return well < 4 ? 25 - Math.log(Math.pow(10, well)) : 21.5;
	}

	@Test
	void standardCurveQuantifiesTheUnknowns() throws Exception
	{
		// Levels follow a logistic curve around each well's midpoint, rising e-fold per cycle. The
		// profile has no melt phase, so no melt levels are given.
		Project project = SimulatedRun.project(List.of(SimulatedRun.cycling(40)),
				(well, dye, cycle) -> 1 + 10 / (1 + Math.exp(-(cycle - midpoint(well)))), null);
		PCRTarget target = project.experiment().get().sampleData().get().targets().get().get(0);
		List<Well> wells = project.experiment().get().sampleData().get().wells().get();
		// Only wells 0-3 become standards, with quantity 10^well; the other wells keep the unknown
		// assignment the simulated project gave them.
		for (int well = 0; well < 4; well++)
			wells.get(well).targets().get().put(target, TargetAssignment.standard(Math.pow(10, well)));
		FPQAnalysis analysis = Analyses.run(project, FPQSettings.class);
		AQCallList calls = analysis.aqCalls().get().get(target);
		// each within the noise (a fifth of a cycle either way), the mean closer
		double quantity = Math.exp(25 - 21.5);
		double sum = 0;
		for (int well = 4; well < 32; well++)
		{
			double estimate = calls.get(well).estimatedQuantity().get();
			// A fifth of a cycle on an e-fold-per-cycle curve is a factor of e^0.2, about 1.22, so
			// a 25% bound covers it.
			assertEquals(quantity, estimate, quantity * 0.25, "well " + well);
			sum += estimate;
		}
		// Averaging the 28 unknowns in wells 4-31 reduces the noise, so the mean must be within
		// 5%.
		assertEquals(quantity, sum / 28, quantity * 0.05);
	}
}
