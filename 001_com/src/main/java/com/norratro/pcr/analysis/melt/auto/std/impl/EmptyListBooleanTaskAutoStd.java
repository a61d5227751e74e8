package com.norratro.pcr.analysis.melt.auto.std.impl;

import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.collection.CCollection;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.graph.threshold.Signed;
import org.tornetro.graph.threshold.SignedEnum;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;

/**
 * A task which maps a list of signed objects to a boolean
 * 
 * <p>If the list is missing or empty, will output the value provided
 * <p>If the list contains at least one entry, and all are signed with negative, will also output the value provided
 * <p>Otherwise the boolean is left unchanged
 * 
 */
public class EmptyListBooleanTaskAutoStd {
    
	/** Not instantiable */
	private EmptyListBooleanTaskAutoStd() {
		
	}
		
	/**
	 * Builds a task that reruns whenever the collection changes; note the "all negative" case
	 * writes the same value as the empty case.
	 */
	public static final Task get(
		final Prop<? extends CCollection<? extends Signed>> collection,
		final Prop<Boolean> toBeSet,
		final boolean valueIfListEmpty) {
		
		return BuildTask.on(collection)
			.withResponse(new CancellableResponse() {
				@Override
				public void respond(AtomicBoolean cancelled) {
					Props.acquire();
					try {
						// A missing prop, a null list or size zero all count as empty.
						if(collection == null || collection.get() == null || collection.get().size() <= 0) {
							toBeSet.set(valueIfListEmpty);
						} else {
							// Stays true only if every entry's sign is NEGATIVE; the first other
							// sign stops the loop.
							boolean shouldBeTrue = true;
							for(Signed c : collection.get()) {
								if(c.sign().get() != SignedEnum.NEGATIVE) {
									shouldBeTrue = false;
									break;
								}
							}
							// When any entry is not negative the target prop is left untouched,
							// not set to the opposite value.
							if(shouldBeTrue) {
								toBeSet.set(valueIfListEmpty);
							}
						}
						
					} finally {
						Props.release();
					}
				}
			});
	}
}
