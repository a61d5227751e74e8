package org.tornetro.properties.calculated.background.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.tornetro.calculation.Calculation;
import org.tornetro.info.PropEditability;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.ChangeableFeatures;
import org.tornetro.properties.change.impl.ChangeDefault;
import org.tornetro.properties.change.impl.ChangeableFeaturesDefault;
import org.tornetro.properties.change.impl.InternalChangeImplementation;
import org.tornetro.properties.exception.ReadOnlyException;
import org.tornetro.system.Props;

/**
 * Read-only {@link Prop} whose value is calculated on a background thread whenever a source
 * changes; it keeps its last value until the new one is ready, and changes then
 * 
 * @param <T> the type of value
 */
public class BackgroundCalculatedProp<T> implements Prop<T> {

	/**
	 * One thread is shared by every instance, so calculations run one at a time in the order
	 * queued. It is a daemon, so it does not keep the JVM running.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "BackgroundCalculatedProp");
		t.setDaemon(true);
		return t;
	});

	private final PropName<T> name;
	private final Calculation<T> calculation;
	private final ChangeableFeatures features;
	private T value;
	/**
	 * True from queuing until the task starts. Changes arriving in that time share one
	 * calculation.
	 */
	private boolean scheduled = false;

	/**
	 * @param name the name
	 * @param calculation gives the value
	 * @param initialValue the value until the first calculation is done
	 */
	public BackgroundCalculatedProp(PropName<T> name, Calculation<T> calculation, T initialValue) {
		this.name = name;
		this.calculation = calculation;
		this.value = initialValue;
		this.features = new ChangeableFeaturesDefault(new InternalChangeImplementation() {
			@Override
			public Change internalChange(Changeable changeable, Change change,
					List<Changeable> upstream, Map<Changeable, Change> upstreamChanges) {
				schedule();
				return null;
			}
		}, this);
		// Listening and the first queuing happen under the prop system lock.
		Props.acquire();
		try {
			for (Changeable source : calculation.getSources()) {
				source.features().addChangeableListener(this);
			}
			schedule();
		} finally {
			Props.release();
		}
	}

	/**
	 * Queue a calculation, unless one is queued and not yet started
	 */
	private void schedule() {
		if (scheduled) {
			return;
		}
		scheduled = true;
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Props.acquire();
				try {
					// Cleared before calculating, under the lock, so that a change during the
					// calculation queues another run rather than being lost.
					scheduled = false;
				} finally {
					Props.release();
				}
				// Runs outside the lock. If it throws, the old value is kept.
				T result = calculation.calculate();
				Props.getPropSystem().getChangeSystem().prepareChange(BackgroundCalculatedProp.this);
				try {
					// The value is replaced only between prepareChange and concludeChange,
					// matching the prepareRead and concludeRead around get.
					value = result;
					Props.getPropSystem().getChangeSystem().propagateChange(BackgroundCalculatedProp.this,
							ChangeDefault.instance(true, false));
				} finally {
					Props.getPropSystem().getChangeSystem().concludeChange(BackgroundCalculatedProp.this);
				}
			}
		});
	}

	@Override
	public ChangeableFeatures features() {
		return features;
	}

	@Override
	public T get() {
		Props.getPropSystem().getChangeSystem().prepareRead(this);
		try {
			return value;
		} finally {
			Props.getPropSystem().getChangeSystem().concludeRead(this);
		}
	}

	@Override
	public void set(T newValue) {
		throw new ReadOnlyException("Background calculated prop " + name + " cannot be set");
	}

	@Override
	public PropName<T> getName() {
		return name;
	}

	@Override
	public PropEditability getEditability() {
		return PropEditability.READ_ONLY;
	}
}
