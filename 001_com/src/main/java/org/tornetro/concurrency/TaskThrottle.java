package org.tornetro.concurrency;

import javax.swing.SwingUtilities;

/**
 * Called between the steps of a long piece of background work, so that the
 * work periodically gives up the processor and does not starve other threads
 * (such as the Swing thread). Does nothing on the Swing thread itself.
 */
public class TaskThrottle
{
	/** Longest time, in nanoseconds, to work without a pause */
	private static final long WORK_NANOS = 50000000L;

	/** Length of each pause in milliseconds */
	private static final long PAUSE_MILLIS = 1;

	/**
	 * The first stretch of work is counted from construction.
	 */
	private long lastPause = System.nanoTime();

	/**
	 * Pause briefly if the work has run for a while since the last pause
	 */
	public void throttle()
	{
		// The Swing thread is never paused, so the UI stays responsive.
		if (SwingUtilities.isEventDispatchThread()) return;
		long now = System.nanoTime();
		// For up to 50 ms (50,000,000 ns) of work this only yields. After that it sleeps for 1 ms.
		if (now - lastPause < WORK_NANOS)
		{
			Thread.yield();
			return;
		}
		try
		{
			Thread.sleep(PAUSE_MILLIS);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt status so the caller's work can see it. The pause is cut
			// short.
			Thread.currentThread().interrupt();
		}
		// The work timer restarts after every pause, even an interrupted one.
		lastPause = System.nanoTime();
	}
}
