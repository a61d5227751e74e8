package com.norratro.pcr;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.WindowConstants;

import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.view.JView;

import com.norratro.pcr.view.workspace.WorkspaceViewFactory;
import com.norratro.pcr.workspace.Workspace;
import com.norratro.pcr.workspace.impl.WorkspaceDefault;

/**
 * Starts the program: the Nimbus look and feel, logging and standard output and error in the
 * configuration directory, the system's locale for localized exports, and a registered
 * {@link WorkspaceDefault} shown in a window through the view that the plugins register for it.
 * Closing the window asks {@link WorkspaceViewFactory#canClose(Reference)} first.
 */
public class PCRMain {

	public static void main(String[] args) throws Exception {
		// Without Nimbus the default look and feel stays; it is set before any component is made.
		for (LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
			if ("Nimbus".equals(info.getName())) {
				UIManager.setLookAndFeel(info.getClassName());
			}
		}

		File dir = PCR.configurationDirectory();
		// The output files below cannot be opened in a missing directory.
		dir.mkdirs();
		// Each start truncates the file; autoflush writes every println at once, so output
		// survives System.exit.
		System.setOut(new PrintStream(new FileOutputStream(new File(dir, "pecan_standard_output.txt")), true));
		System.setErr(new PrintStream(new FileOutputStream(new File(dir, "pecan_standard_error.txt")), true));
		PCR.enableLogging("pecan", 1000000, 5, 1000000, 2, PCR.class);
		// The system's formats, offered by the tables' localized CSV export
		PCR.setSystemLocale(Locale.getDefault(Locale.Category.FORMAT));

		// The window is built on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(() -> makeFrame().setVisible(true));
	}

	/**
	 * @return the program's window onto a new workspace, registered with
	 * {@link PCR#registerWorkspace}, that closes (and ends the program) once
	 * {@link WorkspaceViewFactory#canClose(Reference)} allows it
	 */
	static JFrame makeFrame() {
		WorkspaceDefault workspace = new WorkspaceDefault();
		PCR.registerWorkspace(workspace);
		final Reference<Workspace> reference = ReferenceDefault.create(Props.<Workspace>create("workspace", workspace));
		JView view = PCR.makeFlexibleView(reference);

		final JFrame frame = new JFrame(Messages.getString("PCRMain.title"));
		frame.getContentPane().add(view.getComponent(), BorderLayout.CENTER);
		// The window stays open when canClose refuses; only the listener disposes it.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				if (WorkspaceViewFactory.canClose(reference)) {
					frame.dispose();
					// Ends the program even if other threads are still running.
					System.exit(0);
				}
			}
		});
		frame.setSize(1200, 800);
		frame.setLocationByPlatform(true);
		return frame;
	}
}
