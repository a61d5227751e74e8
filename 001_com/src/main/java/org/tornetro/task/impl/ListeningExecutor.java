package org.tornetro.task.impl;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.impl.ChangeableFeaturesDefault;
import org.tornetro.task.DetailedTask;
import org.tornetro.task.Task;
import org.tornetro.util.WeakIdentityDictionary;

/**
 * Common part of the task executors: listens to the sources of a task and
 * collects the changes that are to make it run
 */
abstract class ListeningExecutor
{
	private static final Logger logger = Logger.getLogger(ListeningExecutor.class.getName());

	/** The task to run */
	protected final Task task;

	/** Guards the fields below and those of subclasses */
	protected final Object lock = new Object();

	/** True once disposed: the task then never runs again */
	protected boolean disposed;

	/** True while a run has been requested and not yet started */
	protected boolean requested;

	/**
	 * Changes since the last run started, or null if the next run is to do all its work. The
	 * changeables are held weakly: a change reaches every dependent, and a waiting request must
	 * not keep alive those that nothing else holds (the task can only look up those it holds).
	 */
	private WeakIdentityDictionary<Changeable, Change> pendingChanges;

	/** The sources listened to: held here, as the listener doesn't make them followed */
	private Set<? extends Changeable> sources;

	private final ChangeListener listener = new ChangeableFeaturesDefault.OwnedListener()
	{
		@Override
		public void change(List<Changeable> changed, Map<Changeable, Change> changes)
		{
			// Only a detailed task is told the changes: the others do all their work each run
			if (!(task instanceof DetailedTask)) request(null);
			else request(changes);
		}
	};

	/**
	 * @param task task to run
	 */
	protected ListeningExecutor(Task task)
	{
		this.task = task;
	}

	/**
	 * Start listening to the sources of the task. Called by subclasses at the end of construction.
	 */
	protected void listen()
	{
		// Kept so that dispose removes the listener from exactly the sources it was added to.
		sources = task.getSources();
		for (Changeable source : sources)
		{
			source.features().addListener(listener);
		}
	}

	/**
	 * Stop running the task: it is no longer run on changes of its sources
	 */
	public void dispose()
	{
		for (Changeable source : sources)
		{
			source.features().removeListener(listener);
		}
		// Set after the listeners are removed; a change reported in between is dropped by the
		// check in request.
		synchronized (lock)
		{
			disposed = true;
		}
	}

	/**
	 * Note a request to run the task, merging its changes with those of any
	 * request not yet started, then call {@link #requested()}
	 * 
	 * @param changes the changes, or null to make the next run do all its work
	 */
	protected void request(Map<Changeable, Change> changes)
	{
		synchronized (lock)
		{
			if (disposed) return;
			if (!requested)
			{
				// A first request starts a fresh record of changes, or none at all when it asks
				// for all the work.
				pendingChanges = changes == null ? null : new WeakIdentityDictionary<Changeable, Change>();
			}
			else if (changes == null)
			{
				// A later request for all the work drops what was collected, and null stays null
				// until the request is taken.
				pendingChanges = null;
			}
			// Once the pending changes are null, the changes of later requests are not recorded,
			// as the run does all its work anyway.
			if (changes != null && pendingChanges != null)
			{
				for (Map.Entry<Changeable, Change> e : changes.entrySet())
				{
					pendingChanges.put(e.getKey(), e.getValue());
				}
			}
			requested = true;
		}
		// Called outside the lock, so a subclass can run the task in this thread; requested takes
		// the lock itself.
		requested();
	}

	/**
	 * Called after each request, to run the task now or arrange that it runs
	 */
	protected abstract void requested();

	/**
	 * Take the pending request, if any. Call while holding {@link #lock}.
	 * 
	 * @return the changes of the request taken (null to do all the work)
	 */
	protected Map<Changeable, Change> takeRequest()
	{
		Map<Changeable, Change> changes = null;
		if (pendingChanges != null)
		{
			changes = new IdentityHashMap<Changeable, Change>();
			for (Changeable c : pendingChanges.keys())
			{
				Change change = pendingChanges.get(c);
				// An entry whose value is null is left out, so the task is never handed a null
				// change.
				if (change != null) changes.put(c, change);
			}
		}
		pendingChanges = null;
		requested = false;
		return changes;
	}

	/**
	 * Run the task once. A failure is logged, so it does not stop later runs.
	 * 
	 * @param cancel cancel flag for this run
	 * @param changes changes that made it run, or null to do all the work
	 */
	protected void runTask(AtomicBoolean cancel, Map<Changeable, Change> changes)
	{
		try
		{
			if (task instanceof DetailedTask)
			{
				((DetailedTask) task).respond(cancel, changes);
			}
			else
			{
				task.respond(cancel);
			}
		}
		catch (RuntimeException e)
		{
			// Only RuntimeException is caught; an Error goes on to the executor's thread.
			logger.log(Level.SEVERE, "Task failed", e);
		}
	}
}
