package com.norratro.pcr.driver.impl.real;

import static org.junit.jupiter.api.Assertions.*;

import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.StageState;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.project.ProjectFileLoader;
import com.norratro.pcr.project.impl.Segment;
import com.norratro.pcr.project.impl.SegmentedPPF;
import com.norratro.real32driver.Real32Plugin;

import java.io.File;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tornetro.io.filetypes.FileLoader;

import stubs.instrument.USBRunStandIn;

/**
 * A run from a USB drive: the bundle Real32Run's USB path writes, run by the stand-in instrument
 * (stubs/) from the drive, and opened by the program's loader.
 */
class USBRunTest {

	@Test
	void bundleRunByTheInstrumentLoadsWithAcquisitionsInEveryWell(@TempDir Path dir) throws Exception {
		// The program's loader of full .ppf files (looked up first, so that PCR starts before the
		// driver, as in the program)
		FileLoader<Iterable<Project>> loader = null;
		// Priority 0 picks the loader of full projects, not the one opening them as templates. The
		// last match wins.
		for (FileLoader<Iterable<Project>> l : PCR.fileLoaders())
			if (l instanceof ProjectFileLoader && l.priority() == 0)
				loader = l;
		// The bundle takes the file name that Real32Plugin gives the USB trigger file.
		File bundle = dir.resolve(Real32Plugin.usbTriggerFilename()).toFile();
		Project project = SimulatedRun.newProject(List.of(SimulatedRun.dye("FAM")));
		Profile profile = project.experiment().get().profile().get();
		profile.phases().get().addAll(List.of(SimulatedRun.cycling(2), SimulatedRun.melt(80, 84)));
		// As Real32Run.start writes the drive's bundle for a USB instrument
		File saved = dir.resolve("project.ppf").toFile();
		PCR.fileSaver().save(project, saved);
		// The profile and the project are bundled as two named segments, in this order.
		File ppp = SimulatedRun.run(project).saveOffline(profile, false);
		new SegmentedPPF(List.of(new Segment("profile.ppp", ppp), new Segment("project.ppf", saved)))
				.saveToFile(bundle);

		USBRunStandIn.run(dir.toFile(), 1000);

		// loader is still null if no ProjectFileLoader of priority 0 was listed, and this call
		// then throws NullPointerException.
		Project loaded = loader.load(bundle).iterator().next();
		// The program offers to save a run made from a USB drive
		assertTrue(loaded.shouldBeSavedImmediately().get());
		Real32Run run = SimulatedRun.run(loaded);
		assertEquals(RunState.AFTER_EXECUTION, run.state().get());
		// One acquisition each cycle (stages 1 and 3 of the cycling phase), and some along the melt
		for (int well = 0; well < run.summary().get().wellCount().get(); well++) {
			assertEquals(1, count(run, new AcquisitionIndex(well, 0, 1, StageState.HOLD)), "well " + well);
			assertEquals(1, count(run, new AcquisitionIndex(well, 0, 3, StageState.HOLD)), "well " + well);
			// Phase 1 is the melt, added after the cycling phase. Its ramp acquisitions of a stage
			// share one key.
			assertTrue(count(run, new AcquisitionIndex(well, 1, 1, StageState.RAMP)) > 0, "well " + well);
		}
	}

	/**
	 * fsoContents gives an Iterable with no size, so its items are counted one by one.
	 */
	private static int count(Real32Run run, AcquisitionIndex index) throws Exception {
		int n = 0;
		// The loop's update step calls next(), which advances the iterator.
		for (Iterator<?> i = run.fsoAcquisitions().get().fsoContents(index).iterator(); i.hasNext(); i.next())
			n++;
		return n;
	}
}
