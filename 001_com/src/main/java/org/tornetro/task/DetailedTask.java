package org.tornetro.task;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;

/**
 * {@link Task} that is also told which changes made it run, so that it can
 * do less work for some of them
 */
public interface DetailedTask extends Task
{
	/**
	 * Do the work
	 * 
	 * @param cancel set to true when the work is no longer wanted
	 * @param changes the changes since the task last ran, or null when the task
	 *        runs without a change (e.g. when it first runs), in which case it does all its work
	 */
	public void respond(AtomicBoolean cancel, Map<Changeable, Change> changes);
}
