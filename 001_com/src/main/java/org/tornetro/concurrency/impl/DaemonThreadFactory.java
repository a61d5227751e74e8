package org.tornetro.concurrency.impl;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * {@link ThreadFactory} that makes daemon threads, at a given priority, through
 * another factory
 */
public class DaemonThreadFactory implements ThreadFactory
{
	/**
	 * Shared factory that wraps the JVM's default factory at normal priority.
	 */
	private static final DaemonThreadFactory SHARED =
		new DaemonThreadFactory(Executors.defaultThreadFactory(), Thread.NORM_PRIORITY);

	private final ThreadFactory factory;

	private final int priority;

	/**
	 * @param factory factory making the threads
	 * @param priority priority of the threads
	 */
	public DaemonThreadFactory(ThreadFactory factory, int priority)
	{
		this.factory = factory;
		this.priority = priority;
	}

	/**
	 * @return factory of daemon threads at normal priority
	 */
	public static DaemonThreadFactory getSharedInstance()
	{
		return SHARED;
	}

	@Override
	public Thread newThread(Runnable r)
	{
		Thread t = factory.newThread(r);
		// Daemon threads do not keep the JVM running once the other threads have ended.
		t.setDaemon(true);
		// Overrides the priority the wrapped factory gave. The thread group's maximum priority
		// still caps it.
		t.setPriority(priority);
		return t;
	}
}
