/*
 * Closes a finished run's project that has not been saved through WorkspaceViewFactory.tryToClose,
 * answering its question with the first option. A JFileChooser stub stands in for the save dialog
 * and answers at once. The save is either cancelled, or approved into a path under a regular file
 * so that saving fails and the error message must be dismissed. In both cases tryToClose must
 * return false, the project stays in the list and the run stays marked as not saved.
 */
package com.norratro.pcr.view.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tornetro.io.view.PathTracking;
import org.tornetro.io.view.SaveAsFromSourceAction;

import com.norratro.pcr.PCR;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.project.Project;

/**
 * Closing a finished run's project not yet saved, choosing to save it first
 */
class WorkspaceViewFactoryTest
{
	@Test
	void cancelledSaveKeepsTheProject() throws Exception
	{
		// Cancelled with no file chosen, so no error message is expected.
		closeKeepsTheProject(JFileChooser.CANCEL_OPTION, null, false);
	}

	@Test
	void failedSaveKeepsTheProject(@TempDir Path dir) throws Exception
	{
		// A regular file used as the parent folder makes "Run.ppf" impossible to write, so the
		// save fails.
		File notAFolder = dir.resolve("file").toFile();
		assertTrue(notAFolder.createNewFile());
		closeKeepsTheProject(JFileChooser.APPROVE_OPTION, new File(notAFolder, "Run.ppf"), true);
	}

	/** Closes choosing save and close, the save dialog answering as given, an error shown if expected */
	private static void closeKeepsTheProject(final int answer, final File chosen, boolean error) throws Exception
	{
		Project project = SimulatedRun.amplificationProject();
		List<Project> projects = new ArrayList<Project>(List.of(project));
		// Shows nothing; sets the given file and returns the given answer as a user's choice.
		JFileChooser chooser = new JFileChooser() {
			@Override
			public int showSaveDialog(Component parent) {
				setSelectedFile(chosen);
				return answer;
			}
		};
		// The save action gets its chooser from the last supplier, so it uses this stub.
		SaveAsFromSourceAction<Project> saveAction = new SaveAsFromSourceAction<Project>(PCR.fileSavers(),
				() -> project, "Save", null, "Save", null, null, new PathTracking(), true, null, null, () -> chooser);
		CompletableFuture<Boolean> closed = new CompletableFuture<Boolean>();
		// tryToClose shows modal dialogs, so it runs later on the event thread; the future carries
		// its result back to the test thread.
		SwingUtilities.invokeLater(() -> closed.complete(WorkspaceViewFactory.tryToClose(projects, project, saveAction)));

		JOptionPane question = optionPane();
		// The first option is taken as save and close; setting the value closes the option pane's
		// dialog.
		SwingUtilities.invokeAndWait(() -> question.setValue(question.getOptions()[0]));
		if (error) {
			// The error message is the next pane not yet answered; optionPane skips the answered
			// question.
			JOptionPane message = optionPane();
			SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
		}
		// Waits at most 10 s for tryToClose to return.
		assertEquals(false, closed.get(10, TimeUnit.SECONDS));
		assertEquals(List.of(project), projects);
		assertTrue(project.experiment().get().run().get().runAndNotSaved().get());
	}

	/** The option pane of the dialog showing next */
	private static JOptionPane optionPane() throws Exception
	{
		// Polls every 50 ms for up to 10 s.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				// Matches a showing dialog whose content pane starts with a JOptionPane that has
				// not been answered yet.
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane
						&& ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getValue() == JOptionPane.UNINITIALIZED_VALUE) {
					return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
		}
		throw new AssertionError("no dialog shown");
	}
}
