package org.tornetro.ui.impl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import com.jgoodies.forms.factories.ButtonBarFactory;

/**
 * A dialog showing a component, optionally above a bar of buttons.
 */
public class ComponentDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	/**
	 * Make a packed dialog showing a component
	 * @param content component shown
	 * @param owner owning window, or null
	 * @param title title of the dialog
	 * @param modal whether the dialog blocks its owner (and the caller of setVisible) while shown
	 * @param resizable whether the user can resize the dialog
	 */
	public ComponentDialog(JComponent content, Window owner, String title, boolean modal,
			boolean resizable)
	{
		// A modal dialog's setVisible(true) returns only once the dialog is hidden again.
		super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(content, BorderLayout.CENTER);
		setResizable(resizable);
		// Sized to the content alone here; setButtons packs again once the bar is added.
		pack();
	}

	/**
	 * Put buttons in a right-aligned bar under the content, and pack again
	 * @param buttons the buttons
	 */
	protected void setButtons(JButton... buttons)
	{
		JPanel bar = ButtonBarFactory.buildRightAlignedBar(buttons);
		bar.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		// Relies on the BorderLayout the constructor gives the content pane, with the content in
		// CENTER.
		getContentPane().add(bar, BorderLayout.SOUTH);
		pack();
	}

	/**
	 * Make a modal dialog showing a message over a progress bar, which the user cannot close.
	 * It is meant to be shown while work goes on and hidden by that work's end (see
	 * {@link DialogAndWorkerUtil#dialogWhileWorking(JDialog, javax.swing.SwingWorker)}).
	 * @param parent owning component, or null
	 * @param title title of the dialog
	 * @param message message shown
	 * @param progressBar progress bar shown
	 * @return the dialog, not yet shown
	 */
	public static ComponentDialog createProgressDialog(Component parent, String title,
			String message, JProgressBar progressBar)
	{
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(new JLabel(message), BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		ComponentDialog dialog = new ComponentDialog(panel, windowOf(parent), title, true, false);
		// Closing through the window frame does nothing, so only hiding it in code (as the
		// worker's end does) takes the dialog away.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// With a null parent the dialog is centred on the screen.
		dialog.setLocationRelativeTo(parent);
		return dialog;
	}

	/**
	 * Make a modal, resizable dialog showing a component above a button that hides the dialog
	 * @param parent owning component, or null
	 * @param title title of the dialog
	 * @param content component shown
	 * @param closeText text of the button
	 * @return the dialog, not yet shown
	 */
	public static ComponentDialog createCloseableDialog(Component parent, String title,
			JComponent content, String closeText)
	{
		// The final local lets the close listener below reach the dialog.
		final ComponentDialog dialog = new ComponentDialog(content, windowOf(parent), title, true, true);
		JButton close = new JButton(closeText);
		close.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dialog.setVisible(false);
			}
		});
		dialog.setButtons(close);
		// Enter presses the close button.
		dialog.getRootPane().setDefaultButton(close);
		dialog.setLocationRelativeTo(parent);
		return dialog;
	}

	/**
	 * @param c a component, or null
	 * @return the window holding it (or itself), or null
	 */
	static Window windowOf(Component c)
	{
		// A Window is its own window and is returned unchanged; a null component gives null.
		if (c == null || c instanceof Window)
		{
			return (Window) c;
		}
		return SwingUtilities.getWindowAncestor(c);
	}
}
