package org.tornetro.task.impl;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.task.Task;

/**
 * Runs a {@link Task} in the thread that reports a change of its sources, as
 * soon as the change is reported. A change made while the task runs (e.g. by
 * the task itself) makes it run once more when it finishes.
 */
public class SynchronousTaskExecutor extends ListeningExecutor
{
	/** True while a thread is running the task */
	private boolean running;

	/**
	 * Run the task now, and whenever its sources change
	 * 
	 * @param task task to run
	 */
	public SynchronousTaskExecutor(Task task)
	{
		this(task, true);
	}

	/**
	 * @param task task to run whenever its sources change
	 * @param respondNow true to also run the task now
	 */
	public SynchronousTaskExecutor(Task task, boolean respondNow)
	{
		super(task);
		// Listening starts before the first request, so a change made during the first run is not
		// missed.
		listen();
		if (respondNow) request(null);
	}

	@Override
	protected void requested()
	{
		synchronized (lock)
		{
			// A request made during a run, by the task or by another thread, is left for the
			// running loop to take. The task thus never runs in two threads at once and never
			// re-enters itself.
			if (running) return;
			running = true;
		}
		try
		{
			while (true)
			{
				Map<Changeable, Change> changes;
				synchronized (lock)
				{
					// The loop ends only when nothing is pending, and running is cleared under the
					// same lock, so a request made later starts a new loop.
					if (!requested || disposed)
					{
						running = false;
						return;
					}
					changes = takeRequest();
				}
				runTask(new AtomicBoolean(false), changes);
			}
		}
		catch (Error e)
		{
			synchronized (lock)
			{
				running = false;
			}
			throw e;
		}
	}
}
