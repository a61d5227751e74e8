package org.tornetro.ui.impl;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A modal dialog with two options where the first (the one to think twice about) can only be
 * chosen after a delay from the dialog's showing; the other is the default.
 */
public class DelayedDialog extends OKCancelDialog
{
	private static final long serialVersionUID = 1L;

	private final Timer enabler;

	/**
	 * @param content component shown
	 * @param owner owning component, or null
	 * @param title title of the dialog
	 * @param delayedOption text of the option enabled after the delay
	 * @param otherOption text of the other option
	 * @param delayMillis delay in milliseconds
	 */
	public DelayedDialog(JComponent content, Component owner, String title, String delayedOption,
			String otherOption, int delayMillis)
	{
		super(content, owner, title, delayedOption, otherOption);
		// Enter picks the other option, never the delayed one.
		getRootPane().setDefaultButton(cancelButton);
		enabler = new Timer(delayMillis, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				okButton.setEnabled(true);
			}
		});
		// Fires once per showing rather than over and over.
		enabler.setRepeats(false);
	}

	@Override
	public void displayDialog()
	{
		// Disabled on every showing, so the delay counts again from each display, not only the
		// first.
		okButton.setEnabled(false);
		enabler.restart();
		super.displayDialog();
		// The modal setVisible returns once the dialog is hidden, so stop the timer before it can
		// enable the option while nothing is shown.
		enabler.stop();
	}

	/**
	 * @return true if the dialog was last closed through the delayed option
	 */
	public boolean lastClickWasDelayedOption()
	{
		return lastClickWasOK();
	}
}
