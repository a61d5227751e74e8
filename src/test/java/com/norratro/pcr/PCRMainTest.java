package com.norratro.pcr;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The program's window as {@link PCRMain} builds it: the plugins are loaded with {@link PCR}, the
 * workspace is registered and shown through the view the instrument's views plugin registers.
 * Needs a display: run under xvfb-run where there is none.
 */
public class PCRMainTest {

	@Test
	public void windowShowsTheWorkspaceControls() throws Exception {
		// Without a display the test is skipped, not failed.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		final List<String> buttons = new ArrayList<String>();
		// The frame is built and searched on the event dispatch thread. Exceptions thrown there
		// reach the test through invokeAndWait.
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = PCRMain.makeFrame();
			try {
				collectButtons(frame.getContentPane(), buttons);
			} finally {
				// The frame is disposed in finally so that the window is released even if the
				// search throws.
				frame.dispose();
			}
		});
		for (String control : new String[] { "New", "Open...", "Save", "Save As...", "Close", "Configuration" }) {
			// Texts must match exactly, including the "..." on dialog buttons.
			assertTrue(buttons.contains(control), control + " missing from " + buttons);
		}
	}

	private static void collectButtons(Container container, List<String> texts) {
		for (Component c : container.getComponents()) {
			// An AbstractButton is also a Container, so the search goes on inside it.
			if (c instanceof AbstractButton) {
				texts.add(((AbstractButton) c).getText());
			}
			if (c instanceof Container) {
				collectButtons((Container) c, texts);
			}
		}
	}
}
