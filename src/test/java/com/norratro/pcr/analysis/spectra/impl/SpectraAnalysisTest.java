/*
 * Runs the spectra analysis on a simulated touchdown-then-melt project whose band level falls
 * linearly with temperature, then exports a temperature calibration to a file. It parses the
 * tab-separated table that follows the Time(s) header. Each well's estimated temperature must stay
 * within 0.2 of the block temperature on average over all rows.
 */
package com.norratro.pcr.analysis.spectra.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.profile.touchdown.impl.TouchdownPhase;

class SpectraAnalysisTest
{
	@Test
	void temperatureExportEstimatesTheWellTemperatures(@TempDir File dir) throws Exception
	{
		// Cycling with a touchdown from 95 down to 40, then a melt from 60 to 95; the band level
		// falls linearly with the liquid temperature, which follows the block
		TouchdownPhase touchdown = new TouchdownPhase();
		touchdown.cycleThermalStages().get().add(PCR.thermalStage(true, 95, 3, 10));
		touchdown.cycleThermalStages().get().add(PCR.thermalStage(true, 40, 3, 30));
		touchdown.touchdownStage().set(1);
		touchdown.acquisitionStage().set(1);
		// The 56 cycles cover 95 down to 40 in 1 degree steps, counting both ends.
		touchdown.touchdownSize().set(55.0);
		touchdown.touchdownDelta().set(1.0);
		touchdown.cycleCount().set(56);
		SimulatedRun.Levels byTemperature = (well, dye, t) -> 20 - 0.1 * t;
		// Amplification levels are given by cycle, so cycle c maps to 95 - (c - 1) degrees: cycle
		// 1 reads at 95 and cycle 56 at 40, matching the touchdown.
		SpectraAnalysis analysis = Analyses.run(SimulatedRun.project(List.of(touchdown, SimulatedRun.melt(60, 95)),
				(well, dye, cycle) -> byTemperature.level(well, dye, 95 - (cycle - 1)), byTemperature), SpectraAnalysisSettings.class);

		// As the view's "Real16 Green" export
		File file = new File(dir, "temperatures.txt");
		analysis.temperatureCal(540, 560, 90.0, 5.0, 10.0, 10, file);
		List<String> lines = Files.readAllLines(file.toPath());
		// Data rows start right after the first line beginning with Time(s). The get() call throws
		// if no such header exists.
		int row = lines.indexOf(lines.stream().filter(l -> l.startsWith("Time(s)")).findFirst().get()) + 1;
		int rows = 0;
		double[] error = new double[32];
		// Reads rows up to the first empty line. Column 1 is taken as the block temperature and
		// columns 3 to 34 as wells 0-31.
		for (; !lines.get(row).isEmpty(); row++, rows++)
		{
			String[] columns = lines.get(row).split("\t");
			double block = Double.parseDouble(columns[1]);
			for (int well = 0; well < 32; well++)
				error[well] += Math.abs(Double.parseDouble(columns[3 + well]) - block);
		}
		assertEquals(351, rows);
		for (int well = 0; well < 32; well++)
			assertEquals(0, error[well] / rows, 0.2, "well " + well);
	}
}
