/*
 * Checks that the automatic dye-calibration analysis produces a spectrum whose highest channel
 * lies within 2 nm of the FAM dye's dominant emission. The simulated calibration project puts the
 * same single dye sample in every well, and every well is marked as a dye well.
 */
package com.norratro.pcr.analysis.fsodyecal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.driver.impl.real.Real32Targets;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.Well;

class FSODyeCalAnalysisAutoTest
{
	@Test
	void calibratedSpectrumPeaksAtTheDyeEmission() throws Exception
	{
		// a calibration run: the dye in every well, amplified then melted
		Project project = SimulatedRun.project(List.of(SimulatedRun.cycling(40), SimulatedRun.melt(60, 95)),
				(well, dye, cycle) -> 1 + 10 / (1 + Math.exp(-(cycle - 20))),
				(well, dye, t) -> (1 + 10 / (1 + Math.exp((t - 80) / 0.8))) * (1 - (t - 20) / 140));
		// the dye is the one sample, in every well
		Sample dyeSample = project.experiment().get().sampleData().get().samples().get().get(0);
		// Every well is pointed at the first sample before the sample list is cut down, so no well
		// is left on a sample that the replacement removes.
		for (Well w : project.experiment().get().sampleData().get().wells().get())
			w.sample().set(dyeSample);
		project.experiment().get().sampleData().get().samples().get().replace(List.of(dyeSample));
		// the user marks every well as a dye well
		FSODyeCalAnalysisAuto analysis = Analyses.run(project, FSODyeCalAnalysisSettingsAuto.class, settings -> {
			// Adds one entry for each of the 32 wells of the simulated run, and each entry is
			// flagged as a dye well.
			for (int well = 0; well < 32; well++)
			{
				FSODyeCalWellAuto dyeWell = new FSODyeCalWellAuto();
				dyeWell.dye().set(true);
				settings.wells().get().add(dyeWell);
			}
		});
		List<Double> spectrum = analysis.result().get().fsoDyeCalibration().get().spectrum().get();
		// Keeps the index of the largest channel. On a tie the earlier index stays, because only a
		// strictly greater value moves it.
		int peak = 0;
		for (int i = 0; i < spectrum.size(); i++)
			if (spectrum.get(i) > spectrum.get(peak))
				peak = i;
		// The peak index is converted back to nm. The simulated spectra are Gaussians centred on
		// the dye's dominant emission, so the peak should land within 2 nm of it.
		assertEquals(SimulatedRun.dye("FAM").dominantEmission().get(), Real32Targets.SPECTRAL_WAVELENGTHS.indexToWavelength(peak), 2);
	}
}
