/*
 * Saves projects with the program's savers and reopens them with its loaders, checking what
 * survives: name, instrument id, profile, samples, acquisitions and analysis results of a .ppf, a
 * template made from a .ptf, and the .rdml and .zip exports. The open and saverFor helpers pick a
 * loader or saver from PCR's lists by the file's type, and ranProject gives a project the run
 * state and instrument serial a saved run would have. Some file types can only be saved after
 * their PCR.settings switch is turned on.
 */
package com.norratro.pcr.project;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tornetro.io.IOSystem;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileSaver;
import org.w3c.dom.Document;

import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisition;
import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.AnalysisState;
import com.norratro.pcr.analysis.cq.CQCallList;
import com.norratro.pcr.analysis.quantification.fp.impl.FPQAnalysis;
import com.norratro.pcr.analysis.quantification.fp.impl.FPQSettings;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.profile.StageState;
import com.norratro.pcr.view.project.PTFSource;
import com.norratro.real32driver.Real32InstrumentType;
import com.norratro.real32driver.Real32InstrumentTypeProjectFilter;

/**
 * A project saved as .ppf by the program's saver and opened by its loaders
 */
class ProjectFileTest
{
	/** The program's loader for full .ppf projects (not the one opening them as templates) */
	static Project open(File file) throws Exception
	{
		// The first loader that accepts the file and has priority 0 wins; only the first project
		// it yields is returned.
		for (FileLoader<Iterable<Project>> loader : PCR.fileLoaders())
			if (loader.getFileType().accept(file) && loader.priority() == 0)
				return loader.load(file).iterator().next();
		// Reached only when no loader matches, which fails the calling test.
		throw new AssertionError("no loader for " + file);
	}

	/** A project run on a Dualo 32 */
	static Project ranProject(String name)
	{
		// Uses the simulated amplification project as the one to run.
		return ranProject(SimulatedRun.amplificationProject(), name);
	}

	/** The project, named, as run on a Dualo 32 */
	static Project ranProject(Project project, String name)
	{
		project.name().set(name);
		// The serial of the instrument that ran it, as the Real32 run takes it on connecting
		SimulatedRun.run(project).id().set(String.format("%010X",
				Real32InstrumentType.insertTypeAndChecksum(0x1234500000L, Real32InstrumentType.DUALO32)));
		return project;
	}

	@Test
	void projectRoundTrips(@TempDir Path dir) throws Exception
	{
		Project project = ranProject("Round trip");
		// Run before saving so the file holds a computed analysis whose Cq values can be compared
		// after loading.
		FPQAnalysis analysis = Analyses.run(project, FPQSettings.class);
		File file = new File(dir.toFile(), "a.ppf");
		PCR.fileSaver().save(project, file);

		// The metadata that a failed load reports
		assertEquals("Round trip", IOSystem.readMetadata(file).getProperty("name"));
		// The instrumentId property must equal the id that ranProject set on the run.
		assertEquals(SimulatedRun.run(project).id().get(), IOSystem.readMetadata(file).getProperty("instrumentId"));

		Project read = open(file);
		assertEquals("Round trip", read.name().get());
		assertEquals(1, read.experiment().get().profile().get().phases().get().size());
		assertEquals(32, read.experiment().get().sampleData().get().samples().get().size());
		// Wells are zero-based and sample names one-based, so well 5 holds "Sample 6".
		assertEquals("Sample 6", read.experiment().get().sampleData().get().wells().get().get(5).sample().get().name().get());
		assertEquals(project.experiment().get().sampleData().get().targets().get().get(0).name().get(),
				read.experiment().get().sampleData().get().targets().get().get(0).name().get());
		assertEquals(RunState.AFTER_EXECUTION, read.experiment().get().run().get().state().get());
		// Well 0, phase 0, stage 1, hold: the first acquired point of the amplification.
		AcquisitionIndex index = new AcquisitionIndex(0, 0, 1, StageState.HOLD);
		FSOAcquisition a = SimulatedRun.run(project).fsoAcquisitions().get().fsoContents(index).iterator().next();
		FSOAcquisition b = SimulatedRun.run(read).fsoAcquisitions().get().fsoContents(index).iterator().next();
		// The channel arrays of the saved and loaded acquisitions must match element for element.
		assertArrayEquals(a.getChannels(), b.getChannels());
		assertEquals(1, read.analyses().get().size());
		FPQAnalysis readAnalysis = (FPQAnalysis) read.analyses().get().get(0);
		// The loaded analysis may not be up to date straight after opening; this polls every 50 ms
		// for at most 60 s, then the comparison runs whatever the state.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
				&& readAnalysis.state().get() != AnalysisState.UP_TO_DATE;)
			Thread.sleep(50);
		// The first call list of each analysis; its entry 3 is compared to within 1e-9.
		CQCallList calls = analysis.calls().get().values().iterator().next();
		CQCallList readCalls = readAnalysis.calls().get().values().iterator().next();
		assertEquals(calls.get(3).cq().get(), readCalls.get(3).cq().get(), 1e-9);
	}

	@Test
	void meltProjectKeepsEveryAcquisitionOfAWell(@TempDir Path dir) throws Exception
	{
		// A melt project keeps many ramp acquisitions under a single index, which the save must
		// keep in full.
		Project project = ranProject(SimulatedRun.meltProject(), "Melt");
		File file = new File(dir.toFile(), "melt.ppf");
		PCR.fileSaver().save(project, file);

		// A melt stores each well's ramp acquisitions under one key
		AcquisitionIndex index = new AcquisitionIndex(3, 0, 1, StageState.RAMP);
		List<FSOAcquisition> saved = new ArrayList<FSOAcquisition>();
		SimulatedRun.run(project).fsoAcquisitions().get().fsoContents(index).forEach(saved::add);
		List<FSOAcquisition> read = new ArrayList<FSOAcquisition>();
		SimulatedRun.run(open(file)).fsoAcquisitions().get().fsoContents(index).forEach(read::add);
		// Well 3 holds 351 ramp acquisitions, and the last one (index 350) must match the one that
		// was saved.
		assertEquals(351, read.size());
		assertArrayEquals(saved.get(350).getChannels(), read.get(350).getChannels());
	}

	@Test
	void templateSavedAndUsedForANewProject(@TempDir Path dir) throws Exception
	{
		Project project = SimulatedRun.amplificationProject();
		Analyses.run(project, FPQSettings.class);
		// .ptf saving is only offered once this setting is on, so saverFor would not find a saver
		// without it.
		PCR.settings().setCanSaveProjectAsPTF(true);
		File file = new File(dir.toFile(), "a.ptf");
		saverFor(file).save(project, file);
		// The template is made from a copy: the project saved keeps its run
		assertEquals(RunState.AFTER_EXECUTION, project.experiment().get().run().get().state().get());
		// The saved project is not marked as a template.
		assertFalse(project.isTemplate().get());

		// As the Real32 driver's new project from a template
		Project made = PTFSource.makeLoader(new Real32InstrumentTypeProjectFilter()).load(file).iterator().next();
		assertTrue(made.isTemplate().get());
		// The new project starts with no run done, but keeps the profile, the 32 samples and the
		// analysis.
		assertEquals(RunState.BEFORE_EXECUTION, made.experiment().get().run().get().state().get());
		assertEquals(1, made.experiment().get().profile().get().phases().get().size());
		assertEquals(32, made.experiment().get().sampleData().get().samples().get().size());
		assertEquals(1, made.analyses().get().size());
		// No acquisitions are carried over from the template.
		assertFalse(SimulatedRun.run(made).fsoAcquisitions().get().fsoContents(new AcquisitionIndex(0, 0, 1, StageState.HOLD)).iterator().hasNext());
	}

	/** The saver of PCR.fileSavers() for the file's type */
	static FileSaver<Project> saverFor(File file)
	{
		// Returns the first saver whose file type accepts the file, chosen by its extension.
		for (FileSaver<Project> s : PCR.fileSavers())
			if (s.getFileType().accept(file))
				return s;
		// Reached only when no saver accepts the file.
		throw new AssertionError("no saver for " + file);
	}

	@Test
	void projectExportsAsRdmlAndZip(@TempDir Path dir) throws Exception
	{
		Project project = ranProject("Exported");
		Analyses.run(project, FPQSettings.class);
		// Both export types need their setting on before a saver for them is found.
		PCR.settings().setCanSaveProjectAsRDML(true);
		PCR.settings().setCanSaveProjectAsZip(true);

		File rdml = new File(dir.toFile(), "a.rdml");
		saverFor(rdml).save(project, rdml);
		try (ZipFile zip = new ZipFile(rdml))
		{
			DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance();
			// An .rdml file is a zip whose rdml_data.xml entry holds the XML; its root must be
			// rdml with at least one react element.
			Document doc = parser.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("rdml_data.xml")));
			assertEquals("rdml", doc.getDocumentElement().getTagName());
			assertTrue(doc.getElementsByTagName("react").getLength() > 0);
		}

		File zipped = new File(dir.toFile(), "a.zip");
		saverFor(zipped).save(project, zipped);
		try (ZipFile zip = new ZipFile(zipped))
		{
			// The zip holds the project as a .ppf named after the project, copied out here so it
			// can be opened with the normal loader.
			File inner = new File(dir.toFile(), "Exported.ppf");
			Files.copy(zip.getInputStream(zip.getEntry("Exported.ppf")), inner.toPath());
			assertEquals("Exported", open(inner).name().get());
		}
	}
}
