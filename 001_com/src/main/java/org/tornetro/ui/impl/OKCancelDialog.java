package org.tornetro.ui.impl;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * A modal dialog showing a component above an OK and a cancel button; it records whether it
 * was closed through OK.
 */
public class OKCancelDialog extends ComponentDialog
{
	private static final long serialVersionUID = 1L;

	/** The OK button */
	protected final JButton okButton;

	/** The cancel button */
	protected final JButton cancelButton;

	private boolean lastClickWasOK = false;

	/**
	 * @param content component shown
	 * @param owner owning component, or null
	 * @param title title of the dialog
	 * @param okText text of the OK button
	 * @param cancelText text of the cancel button
	 */
	public OKCancelDialog(JComponent content, Component owner, String title, String okText,
			String cancelText)
	{
		// Always modal and resizable, owned by the window holding the owner component.
		super(content, windowOf(owner), title, true, true);
		okButton = new JButton(okText);
		cancelButton = new JButton(cancelText);
		okButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ok();
			}
		});
		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Hides without touching the flag, which displayDialog set to false.
				setVisible(false);
			}
		});
		setButtons(okButton, cancelButton);
		// Placed after setButtons so the final packed size is used when placing.
		setLocationRelativeTo(owner);
	}

	/**
	 * Show the dialog, returning once it is closed
	 */
	public void displayDialog()
	{
		// Reset on each showing, so cancel or closing through the window frame reads as false.
		lastClickWasOK = false;
		setVisible(true);
	}

	/**
	 * Close the dialog as if OK was clicked
	 */
	public void ok()
	{
		// Set before hiding, so it is already true when the blocked displayDialog returns.
		lastClickWasOK = true;
		setVisible(false);
	}

	/**
	 * @return true if the dialog was last closed through OK; closing it any other way gives false
	 */
	public boolean lastClickWasOK()
	{
		return lastClickWasOK;
	}
}
