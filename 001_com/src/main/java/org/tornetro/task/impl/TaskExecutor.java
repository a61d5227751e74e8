package org.tornetro.task.impl;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.concurrency.impl.DaemonThreadFactory;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.task.Task;

/**
 * Runs a {@link Task} in the background, now and whenever its sources change.
 * A change while the task runs cancels that run (through its cancel flag) and
 * makes the task run again when it finishes; changes that arrive before the
 * rerun starts are merged into that one run, so superseded requests are dropped.
 * A rerun starts no sooner than {@link #MIN_RUN_INTERVAL_MILLIS} after the run
 * before it started, so that a task whose sources change all the time (as the
 * data do during a run) runs a few times a second rather than back to back,
 * taking the change system's lock from the thread making the changes. A run
 * cut short is redone at once, unless the run before it was cut short too.
 */
public class TaskExecutor extends ListeningExecutor
{
	/** Threads the tasks run on */
	private static final ExecutorService THREADS = Executors.newCachedThreadPool(
		new DaemonThreadFactory(Executors.defaultThreadFactory(), Thread.NORM_PRIORITY - 1));

	/** Shortest time, in milliseconds, from the start of a run to the start of the next */
	static final long MIN_RUN_INTERVAL_MILLIS = 100;

	/** True while a thread is running the task or about to */
	private boolean running;

	/** Cancel flag of the current run */
	private AtomicBoolean cancel;

	/**
	 * @param task task to run, now and whenever its sources change
	 */
	public TaskExecutor(Task task)
	{
		super(task);
		listen();
		request(null);
	}

	@Override
	protected void requested()
	{
		synchronized (lock)
		{
			// Cancels the current run; the loop takes the new request once that run ends.
			if (cancel != null) cancel.set(true);
			// A loop is already running or starting and will take this request.
			if (running) return;
			running = true;
		}
		THREADS.execute(new Runnable()
		{
			@Override
			public void run()
			{
				work();
			}
		});
	}

	private void work()
	{
		// Zero means there is no earlier start, so the run begins without waiting.
		long lastStart = 0;
		boolean cutShort = false;
		while (true)
		{
			// E.g. a run started at 1000 ms and ended at 1030 ms: the next one waits 70 ms and
			// starts at 1100 ms.
			long wait = lastStart + MIN_RUN_INTERVAL_MILLIS - System.currentTimeMillis();
			if (lastStart != 0 && wait > 0)
			{
				try
				{
					Thread.sleep(wait);
				}
				catch (InterruptedException e)
				{
					// The flag is restored and the run goes ahead without the rest of the wait.
					Thread.currentThread().interrupt();
				}
			}
			lastStart = System.currentTimeMillis();
			AtomicBoolean runCancel;
			Map<Changeable, Change> changes;
			synchronized (lock)
			{
				// Checked under the lock, with running cleared there, so a request made after this
				// check starts a new thread.
				if (!requested || disposed)
				{
					running = false;
					cancel = null;
					return;
				}
				changes = takeRequest();
				runCancel = new AtomicBoolean(false);
				cancel = runCancel;
			}
			runTask(runCancel, changes);
			// The first cut-short run in a row is redone without waiting. After a second one the
			// full interval applies.
			if (runCancel.get() && !cutShort)
			{
				lastStart = 0;
			}
			cutShort = runCancel.get();
		}
	}

	@Override
	public void dispose()
	{
		super.dispose();
		synchronized (lock)
		{
			// Ends the current run early; the loop then sees disposed and stops.
			if (cancel != null) cancel.set(true);
		}
	}
}
