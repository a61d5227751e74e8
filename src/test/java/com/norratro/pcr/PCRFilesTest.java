/*
 * Saves each kind of file to a temporary folder and reads it back, comparing the values set before
 * saving with those read. Project data come from SimulatedRun. Files with their own saver and
 * loader go through fileSaver and fileLoader, while the instrument's dye calibrations and the
 * general settings are written and read with PCR.getIOSystem on a stream the test opens and closes
 * itself.
 */
package com.norratro.pcr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.pcr.config.GeneralConfig;
import com.norratro.pcr.config.impl.GeneralConfigDefault;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.project.report.ReportSettings;
import com.norratro.pcr.wells.SampleDataDefault;
import com.norratro.pcr.wells.Well;
import com.norratro.real32driver.Real32InstrumentDyes;

/**
 * The files other than projects that go through PCR's IO system: sample data (.psd), dye
 * calibrations (.fsd, and the instrument's .dcf), report settings (.prs) and the general settings
 */
class PCRFilesTest
{
	@Test
	void sampleDataRoundTrips(@TempDir Path dir) throws Exception
	{
		Project project = SimulatedRun.amplificationProject();
		SampleDataDefault data = (SampleDataDefault) project.experiment().get().sampleData().get();
		// Index 5 is used on both the samples and the wells lists, and the assertion below reads
		// the name through well 5, relying on that well holding that sample.
		data.samples().get().get(5).name().set("Patient 7");
		File file = new File(dir.toFile(), "a.psd");
		SampleDataDefault.fileSaver().save(data, file);

		SampleDataDefault read = SampleDataDefault.fileLoader().load(file);
		assertEquals("Patient 7", read.wells().get().get(5).sample().get().name().get());
		assertEquals(data.wells().get().size(), read.wells().get().size());
		Well well = read.wells().get().get(5);
		// assertSame checks that references are restored: the well's sample and target must be the
		// very objects in the loaded lists, not separate copies.
		assertSame(read.samples().get().get(5), well.sample().get());
		assertSame(read.targets().get().get(0), well.targets().get().keySet().iterator().next());
		assertEquals("FAM", read.targets().get().get(0).dye().get().name().get());
	}

	@Test
	void dyeCalibrationsRoundTrip(@TempDir Path dir) throws Exception
	{
		Dye fam = SimulatedRun.dye("FAM");
		// The first array comes back as the filter and the second as the spectrum, as the
		// assertions below show.
		FSODyeCalibration calibration = FSODyeCalibration.create(fam, new double[] { 0.5, 1.0, 0.5 }, new double[] { 1.0, 4.0, 2.0 });
		File file = new File(dir.toFile(), "a.fsd");
		FSODyeCalibration.fileSaver().save(calibration, file);
		FSODyeCalibration read = FSODyeCalibration.fileLoader().load(file);
		assertEquals("FAM", read.dye().get().name().get());
		assertEquals(List.of(1.0, 4.0, 2.0), read.spectrum().get());
		assertEquals(List.of(0.5, 1.0, 0.5), read.filter().get());

		// The instrument's dye_calibrations.dcf, as Real32Instrument writes and reads it
		Real32InstrumentDyes dyes = new Real32InstrumentDyes();
		dyes.dyeCalibrations().get().add(calibration);
		File dcf = new File(dir.toFile(), "dye_calibrations.dcf");
		// try-with-resources closes the stream before the file is read back, so every written byte
		// is in the file.
		try (OutputStream out = new FileOutputStream(dcf))
		{
			PCR.getIOSystem().write(dyes, out);
		}
		// Reading with the class names the expected type; the general settings below are read
		// without one and cast.
		Real32InstrumentDyes readDyes = PCR.getIOSystem().read(dcf, Real32InstrumentDyes.class);
		assertEquals(List.of(1.0, 4.0, 2.0), readDyes.dyeCalibrations().get().get(0).spectrum().get());
	}

	@Test
	void settingsRoundTrip(@TempDir Path dir) throws Exception
	{
		ReportSettings report = new ReportSettings();
		report.pageSize().set(ReportSettings.PageSize.LETTER);
		File file = new File(dir.toFile(), "a.prs");
		ReportSettings.fileSaver().save(report, file);
		// The page size is checked on a freshly loaded object, not on the one that was saved.
		assertEquals(ReportSettings.PageSize.LETTER, ReportSettings.fileLoader().load(file).pageSize().get());

		// The general settings, as GeneralConfigPlugin keeps them
		GeneralConfig config = new GeneralConfigDefault();
		// A directory entry stored under a key checks that map contents survive the round trip.
		config.directories().get().put("export", "/data/exports");
		File cfg = new File(dir.toFile(), "General.cfg");
		try (OutputStream out = new FileOutputStream(cfg))
		{
			PCR.getIOSystem().write(config, out);
		}
		assertEquals("/data/exports", ((GeneralConfig) PCR.getIOSystem().read(cfg)).directories().get().get("export"));
	}
}
