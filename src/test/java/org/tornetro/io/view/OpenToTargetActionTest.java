/*
 * Drives the open action with a stub chooser that returns two files at once, a loader that yields
 * each file's name, and a target that refuses one name by throwing. The action runs on the Swing
 * event thread while the test thread polls for the error dialog, reads its message, dismisses it
 * and waits for the action to return. The refused file should be reported with its name and the
 * exception text, and only the other file should reach the target.
 */
package org.tornetro.io.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.util.MultiTarget;

public class OpenToTargetActionTest {

	/** Opens two files, of which the target refuses the first, as the workspace refuses a file already open */
	@Test
	public void refusedPutIsReportedAndTheOpenEnds() throws Exception {
		final FileType type = new FileTypeDefault(FileTypeDefault.ext("Project", ".ppf"));
		// Each loaded file yields a one-element iterable holding its name, so every put receives a
		// file name.
		FileLoader<Iterable<String>> loader = new FileLoader<Iterable<String>>() {
			public Iterable<String> load(File file) {
				return List.of(file.getName());
			}

			public FileType getFileType() {
				return type;
			}

			public int priority() {
				return 0;
			}
		};
		// The target may be called on a thread other than the test's, so its record is a
		// thread-safe list.
		final List<String> put = new CopyOnWriteArrayList<String>();
		MultiTarget<String> target = new MultiTarget<String>() {
			public void put(String name) {
				if (name.equals("a.ppf")) {
					throw new RuntimeException("The file a.ppf is already open.");
				}
				put.add(name);
			}

			public void prepareForNInstances(int nInstances) {
			}

			public void NInstancesDone() {
			}
		};
		// Overriding showOpenDialog skips any real dialog: it selects both files and approves at
		// once, so the action goes on with no user input.
		final JFileChooser chooser = new JFileChooser() {
			@Override
			public int showOpenDialog(Component parent) {
				setSelectedFiles(new File[] { new File("a.ppf"), new File("b.ppf") });
				return APPROVE_OPTION;
			}
		};
		// Multi-selection is turned on so the chooser's selected files array, with both files, is
		// the one that counts.
		chooser.setMultiSelectionEnabled(true);
		final OpenIterableToTargetAction<String> action = OpenIterableToTargetAction.create(List.of(loader), target,
				null, null, () -> chooser);

		final CountDownLatch ended = new CountDownLatch(1);
		// The test thread must not block the event thread, or the error dialog could never be
		// found or closed; the latch counts down only once actionPerformed has returned.
		SwingUtilities.invokeLater(() -> {
			action.actionPerformed(null);
			ended.countDown();
		});

		JOptionPane message = errorMessage();
		assertTrue(String.valueOf(message.getMessage()).contains("a.ppf:\nThe file a.ppf is already open."),
				String.valueOf(message.getMessage()));
		// Setting the pane's value from the event thread dismisses the dialog as a click on OK
		// would.
		SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
		// Only after dismissal can the action go on, so a timeout here means the action did not
		// finish after the error.
		assertTrue(ended.await(10, TimeUnit.SECONDS), "the busy dialog did not close");
		assertEquals(List.of("b.ppf"), put);
	}

	/** The option pane of the error dialog, once it shows */
	private static JOptionPane errorMessage() throws Exception {
		// Polls every 50 ms for up to 10 s for a showing dialog whose first content component is
		// an option pane, and passes over any other window.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
		}
		throw new AssertionError("no error shown");
	}
}
