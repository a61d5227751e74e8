package com.norratro.pcr;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.workspace.impl.WorkspaceDefault;

/**
 * A finished run's project saved by PCR's save methods into a folder that can't be written (its
 * path is a regular file): the run stays marked as not saved
 */
class PCRSaveProjectTest
{
	@Test
	void failedSavesLeaveTheRunNotSaved(@TempDir Path dir) throws Exception
	{
		Project project = SimulatedRun.amplificationProject();
		Run run = project.experiment().get().run().get();
		WorkspaceDefault workspace = new WorkspaceDefault();
		workspace.projects().get().add(project);
		PCR.registerWorkspace(workspace);
		File notAFolder = dir.resolve("file").toFile();
		assertTrue(notAFolder.createNewFile());

		assertThrows(IOException.class, () -> PCR.saveExperimentsProject(project.experiment().get(), notAFolder, "Run"));
		assertTrue(run.runAndNotSaved().get());
		assertThrows(IOException.class, () -> PCR.saveRunsProject(run, notAFolder, "Run"));
		assertTrue(run.runAndNotSaved().get());
		assertThrows(IOException.class, () -> PCR.autoSaveRunsProject(run, notAFolder));
		assertTrue(run.runAndNotSaved().get());
	}
}
