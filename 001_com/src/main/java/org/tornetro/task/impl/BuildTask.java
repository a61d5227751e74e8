package org.tornetro.task.impl;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.properties.change.Changeable;
import org.tornetro.task.Task;

/**
 * Builds a {@link Task} from its sources and a response, e.g.
 * {@code BuildTask.on(a, b).withResponse(response)}
 */
public class BuildTask
{
	private final Set<Changeable> sources;

	private BuildTask(Changeable... sources)
	{
		// An identity set: sources are distinct by reference, so a source given twice is listened
		// to once, and two equal but different changeables are both kept.
		Set<Changeable> set = Collections.newSetFromMap(new IdentityHashMap<Changeable, Boolean>());
		Collections.addAll(set, sources);
		this.sources = Collections.unmodifiableSet(set);
	}

	/**
	 * @param sources the {@link Changeable}s whose changes make the task run
	 * @return builder for a task on those sources
	 */
	public static BuildTask on(Changeable... sources)
	{
		return new BuildTask(sources);
	}

	/**
	 * @param response what the task does
	 * @return task with the sources of this builder and the given response
	 */
	public Task withResponse(final CancellableResponse response)
	{
		return new Task()
		{
			@Override
			public void respond(AtomicBoolean cancel)
			{
				response.respond(cancel);
			}

			@Override
			public Set<? extends Changeable> getSources()
			{
				// Every call returns the same unmodifiable set, built once in the constructor.
				return sources;
			}
		};
	}
}
