package org.tornetro.ui.impl;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Runs {@link SwingWorker}s off the Swing thread while a modal dialog blocks the user (and the
 * caller) until they are done.
 */
public class DialogAndWorkerUtil
{
	private DialogAndWorkerUtil()
	{
	}

	/**
	 * Show a modal dialog while a worker runs, hiding and disposing it once the worker is done.
	 * Returns only after the worker's done() has run.
	 * @param dialog modal dialog, not yet shown
	 * @param worker worker, not yet started
	 */
	public static void dialogWhileWorking(final JDialog dialog, final SwingWorker<?, ?> worker)
	{
		// Off the Swing thread, run this on it and wait, so the caller still returns only after
		// the worker is done.
		if (!SwingUtilities.isEventDispatchThread())
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					@Override
					public void run()
					{
						dialogWhileWorking(dialog, worker);
					}
				});
			}
			catch (InterruptedException e)
			{
				// Keep the interrupt flag set; the caller then returns without waiting for the
				// worker.
				Thread.currentThread().interrupt();
			}
			catch (InvocationTargetException e)
			{
				// The failure on the Swing thread is thrown again, unchecked, with its cause.
				throw new RuntimeException(e.getCause());
			}
			return;
		}
		// The worker fires its DONE state on the Swing thread after its done() has run
		worker.addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				if ("state".equals(evt.getPropertyName())
						&& evt.getNewValue() == SwingWorker.StateValue.DONE)
				{
					// Hiding ends the modal setVisible(true) below, which lets the call return.
					dialog.setVisible(false);
					dialog.dispose();
				}
			}
		});
		// Started before the dialog shows, because a modal setVisible(true) blocks until the
		// dialog is hidden.
		worker.execute();
		// On the Swing thread the DONE state cannot be handled before the modal dialog shows
		dialog.setVisible(true);
	}

	/**
	 * Show a busy dialog (a message over an indeterminate progress bar) while a worker runs; see
	 * {@link #dialogWhileWorking(JDialog, SwingWorker)}
	 * @param parent owning component, or null
	 * @param title title of the dialog
	 * @param message message shown
	 * @param worker worker, not yet started
	 */
	public static void busyDialogWhileRunning(Component parent, String title, String message,
			SwingWorker<?, ?> worker)
	{
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		dialogWhileWorking(ComponentDialog.createProgressDialog(parent, title, message, bar), worker);
	}
}
