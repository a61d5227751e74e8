package org.tornetro.task;

import java.util.Set;

import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.properties.change.Changeable;

/**
 * A response to be run again whenever any of its sources changes, by an
 * executor such as {@link org.tornetro.task.impl.TaskExecutor} or
 * {@link org.tornetro.task.impl.SynchronousTaskExecutor}
 */
public interface Task extends CancellableResponse
{
	/**
	 * @return the {@link Changeable}s whose changes make the task run
	 */
	public Set<? extends Changeable> getSources();
}
