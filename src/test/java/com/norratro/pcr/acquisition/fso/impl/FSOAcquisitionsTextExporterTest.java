/*
 * Checks the text export of a simulated amplification run. The export must write a header plus one
 * tab-separated row for each of 32 wells times 40 cycles. One row's identifying columns and one of
 * its channel values must match the acquisition read back from the run.
 */
package com.norratro.pcr.acquisition.fso.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.profile.StageState;
import com.norratro.pcr.project.Project;

/**
 * The spectra view's export of a run's acquisitions as text
 */
class FSOAcquisitionsTextExporterTest
{
	@Test
	void everyWellsCyclingSpectraAreWritten(@TempDir Path dir) throws Exception
	{
		Project project = SimulatedRun.amplificationProject();
		File file = new File(dir.toFile(), "spectra.csv");
		new FSOAcquisitionsTextExporter().save(project.experiment().get(), file);

		List<String> lines = Files.readAllLines(file.toPath());
		// One header line plus 40 rows per well. The row index 1 + 2 * 40 + 4 assumes rows are
		// grouped by well from well 0 and then ordered by cycle.
		assertEquals(1 + 32 * 40, lines.size());
		String[] header = lines.get(0).split("\t");
		// Well 2, cycle 5 (the acquisition at the second stage of the fifth cycle)
		String[] row = lines.get(1 + 2 * 40 + 4).split("\t");
		// The numbers 2, 0 and 9 in the first columns are the same ones used to build the
		// AcquisitionIndex for the lookup below.
		assertEquals(List.of("2", "0", "9", "CYCLING", "5"), List.of(row).subList(0, 5));
		FSOAcquisition acquisition = SimulatedRun.run(project).fsoAcquisitions().get()
				.fsoContents(new AcquisitionIndex(2, 0, 9, StageState.HOLD)).iterator().next();
		assertEquals(header.length, row.length);
		// Channel columns start at 7, so channel 10 is column 17. Exact equality requires the text
		// to hold the full double.
		assertEquals(acquisition.getChannels()[10], Double.parseDouble(row[7 + 10]));
	}
}
