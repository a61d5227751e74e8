package org.tornetro.collection.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;

import org.tornetro.collection.CSet;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.ChangeableFeatures;
import org.tornetro.properties.change.impl.ChangeDefault;
import org.tornetro.properties.change.impl.ChangeableFeaturesDefault;
import org.tornetro.properties.change.impl.DetailedSetChangeDefault;
import org.tornetro.properties.change.impl.InternalChangeImplementation;
import org.tornetro.system.ChangeSystem;
import org.tornetro.system.Props;

/**
 * Base of a {@link CSet} of elements of one type whose contents are held as elements of an
 * internal type; subclasses convert between the two. Changes of the internal set are reported
 * with the internal elements removed.
 * 
 * @param <E> the element type seen from outside
 * @param <I> the internal element type
 */
public abstract class CSetConverting<E, I> implements CSet<E> {

	private final NavigableSet<I> core;
	/**
	 * Whatever an upstream changeable reports, it is answered with ChangeDefault.instance(false,
	 * true), whatever the detail of that change.
	 */
	private final ChangeableFeatures features = new ChangeableFeaturesDefault(new InternalChangeImplementation() {
		@Override
		public Change internalChange(Changeable changeable, Change change,
				List<Changeable> upstream, Map<Changeable, Change> upstreamChanges) {
			return ChangeDefault.instance(false, true);
		}
	}, this);

	/**
	 * @param core the internal set, changed only through this set
	 */
	protected CSetConverting(NavigableSet<I> core) {
		this.core = core;
	}

	@Override
	public ChangeableFeatures features() {
		return features;
	}

	private static ChangeSystem changes() {
		return Props.getPropSystem().getChangeSystem();
	}

	/**
	 * @return the internal set, for reading only
	 */
	protected NavigableSet<I> core() {
		// Subclasses may read the internal set, but every add or remove must go through addI,
		// removeI or clear so that it is reported.
		return Collections.unmodifiableNavigableSet(core);
	}

	/**
	 * @param i internal element
	 * @return true if held
	 */
	protected boolean containsI(I i) {
		changes().prepareRead(this);
		try {
			return core.contains(i);
		} finally {
			changes().concludeRead(this);
		}
	}

	/**
	 * @return number of internal elements
	 */
	protected int sizeI() {
		changes().prepareRead(this);
		try {
			return core.size();
		} finally {
			changes().concludeRead(this);
		}
	}

	/**
	 * @param i internal element to add
	 * @return true if the set changed
	 */
	protected boolean addI(I i) {
		changes().prepareChange(this);
		try {
			boolean result = core.add(i);
			if (result) {
				// Reports no removed elements. The added element is found in the internal set
				// itself.
				changes().propagateChange(this, DetailedSetChangeDefault.<I>create(core, Collections.<I>emptySet()));
			}
			return result;
		} finally {
			changes().concludeChange(this);
		}
	}

	/**
	 * @param i internal element to remove
	 * @return true if the set changed
	 */
	protected boolean removeI(I i) {
		changes().prepareChange(this);
		try {
			// Taken before removing. In a NavigableSet the held element that compares equal to i
			// is its ceiling, and that held instance, which may differ from i, is reported. When i
			// is not held, the result is false and held goes unused.
			I held = core.ceiling(i);
			boolean result = core.remove(i);
			if (result) {
				changes().propagateChange(this, DetailedSetChangeDefault.<I>create(core, Collections.singleton(held)));
			}
			return result;
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public boolean isEmpty() {
		return sizeI() == 0;
	}

	@Override
	public int size() {
		return sizeI();
	}

	@Override
	public void clear() {
		changes().prepareChange(this);
		try {
			if (!core.isEmpty()) {
				// Copied before clearing so the old elements can be reported as removed. Clearing
				// an empty set reports nothing.
				List<I> old = new ArrayList<I>(core);
				core.clear();
				changes().propagateChange(this, DetailedSetChangeDefault.<I>create(core, old));
			}
		} finally {
			changes().concludeChange(this);
		}
	}
}
