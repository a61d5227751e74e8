package com.norratro.pcr.analysis.melt.auto.impl;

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
 * Static factory holder; the private constructor stops instances being made.
 */
public class EmptyListBooleanTaskAuto {

	private EmptyListBooleanTaskAuto() {

	}

	/**
	 * Get a {@link Task} that will set a boolean value when a list of {@link Signed} is empty or holds only negative items
	 * 
	 * @param collection
	 *            list of {@link Signed}
	 * @param toBeSet
	 *            boolean value that will be set
	 * @param valueIfListEmpty
	 *            value that is set when true it will be set to true and when false it will be set to false
	 * @return the {@link Task}
	 */
	public static final Task get( final Prop<? extends CCollection<? extends Signed>> collection, final Prop<Boolean> toBeSet, final boolean valueIfListEmpty ) {
		return BuildTask.on( collection ).withResponse( new CancellableResponse() {
			@Override
			public void respond( AtomicBoolean canceller ) {
				// The check runs under the prop lock, so the collection and the signs of its items
				// are read as one consistent snapshot.
				Props.acquire();
				try {
					// A null prop, a null collection and an empty collection all count as empty,
					// so each sets the flag and stops scanning.
					if ( collection == null || collection.get() == null || collection.get().size() <= 0 ) {
						toBeSet.set( valueIfListEmpty );
						return;
					}
					boolean zeroItems = true;
					// Any item whose sign is not NEGATIVE ends the scan; the flag is set only when
					// every item is negative.
					for ( Signed s : collection.get() ) {
						if ( s.sign().get() != SignedEnum.NEGATIVE ) {
							zeroItems = false;
							break;
						}
					}
					// When some item is not negative nothing is written, so the target keeps
					// whatever value it already held.
					if ( zeroItems ) {
						toBeSet.set( valueIfListEmpty );
						return;
					}
				} finally {
					Props.release();
				}

			}
		} );
	}

}
