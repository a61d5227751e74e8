/*
 * Saves a genotyping project whose endpoint analysis has a changed minimum angle, reopens it
 * through ProjectFileTest.open, and checks that the angle was kept.
 */
package com.norratro.pcr.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.endpointauto.impl.EndpointAnalysisAuto;
import com.norratro.pcr.analysis.endpointauto.impl.EndpointAnalysisSettingsAuto;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.real32driver.Real32InstrumentType;

/**
 * The threshold beans of an analysis's settings in a saved project
 */
class ThresholdFileTest
{
	@Test
	void anAnalysisThresholdIsReadBack(@TempDir Path dir) throws Exception
	{
		Project project = SimulatedRun.genotypingProject();
		// Gives the run an instrument serial as ProjectFileTest.ranProject does, so the project
		// saves as a run.
		SimulatedRun.run(project).id().set(String.format("%010X",
				Real32InstrumentType.insertTypeAndChecksum(0x1234500000L, Real32InstrumentType.DUALO32)));
		// The callback changes the settings to 25 degrees, so the value read back cannot be
		// confused with one it had before.
		Analyses.run(project, EndpointAnalysisSettingsAuto.class,
				settings -> settings.minAngle().get().angleInDegrees().set(25.0));
		File file = new File(dir.toFile(), "a.ppf");
		PCR.fileSaver().save(project, file);

		// The endpoint analysis is the only analysis, at index 0.
		EndpointAnalysisAuto read = (EndpointAnalysisAuto) ProjectFileTest.open(file).analyses().get().get(0);
		// Compared to within 1e-9, as a double.
		assertEquals(25.0, read.endpointSettings().get().minAngle().get().angleInDegrees().get(), 1e-9);
	}
}
