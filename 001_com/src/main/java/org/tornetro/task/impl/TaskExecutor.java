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
 */
public class TaskExecutor extends ListeningExecutor
{
	/** Threads the tasks run on */
	private static final ExecutorService THREADS = Executors.newCachedThreadPool(
		new DaemonThreadFactory(Executors.defaultThreadFactory(), Thread.NORM_PRIORITY - 1));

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
			if (cancel != null) cancel.set(true);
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
		while (true)
		{
			AtomicBoolean runCancel;
			Map<Changeable, Change> changes;
			synchronized (lock)
			{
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
		}
	}

	@Override
	public void dispose()
	{
		super.dispose();
		synchronized (lock)
		{
			if (cancel != null) cancel.set(true);
		}
	}
}
