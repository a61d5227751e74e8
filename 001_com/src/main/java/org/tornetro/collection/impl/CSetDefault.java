/*
 * Wraps a plain set so that every read and write is bracketed by the change system. After a
 * successful write it propagates a detailed set change built from the core set and the removed
 * elements. ContentsListener makes this set listen to each changeable element it holds, and a
 * change of any such element is reported by this set as ChangeDefault.instance(false, true). Bulk
 * methods inherited from AbstractSet reach the core only through the overridden add, remove and
 * iterator, so their listener bookkeeping and events happen there.
 */
package org.tornetro.collection.impl;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * {@link CSet} over another {@link Set}; a change of the set or of a changeable element is a
 * change of the set
 * 
 * @param <E> the element type
 */
public class CSetDefault<E> extends AbstractSet<E> implements CSet<E> {

	private final Set<E> core;
	/**
	 * Field initializers run before the constructor body, so this exists when the constructor
	 * registers the core's starting elements.
	 */
	private final ContentsListener contents = new ContentsListener(this);
	private final ChangeableFeatures features = new ChangeableFeaturesDefault(new InternalChangeImplementation() {
		@Override
		public Change internalChange(Changeable changeable, Change change,
				List<Changeable> upstream, Map<Changeable, Change> upstreamChanges) {
			return ChangeDefault.instance(false, true);
		}
	}, this);

	/**
	 * Create an empty set
	 */
	public CSetDefault() {
		this(new HashSet<E>());
	}

	/**
	 * @param core the set holding the elements; it must be changed only through this set
	 */
	public CSetDefault(Set<E> core) {
		// Elements already in the given core are tracked here. Later additions are tracked only
		// when made through add or replace, which is why the core must not be changed directly.
		this.core = core;
		for (E e : core) {
			contents.added(e);
		}
	}

	@Override
	public ChangeableFeatures features() {
		return features;
	}

	private static ChangeSystem changes() {
		return Props.getPropSystem().getChangeSystem();
	}

	/**
	 * Additions pass an empty collection, so an event lists only what left the set.
	 */
	private void changed(Collection<? extends E> removed) {
		changes().propagateChange(this, DetailedSetChangeDefault.<E>create(core, removed));
	}

	@Override
	public int size() {
		changes().prepareRead(this);
		try {
			return core.size();
		} finally {
			changes().concludeRead(this);
		}
	}

	@Override
	public boolean contains(Object o) {
		changes().prepareRead(this);
		try {
			return core.contains(o);
		} finally {
			changes().concludeRead(this);
		}
	}

	@Override
	public Iterator<E> iterator() {
		// The read bracket covers only creating the iterator, not the later hasNext and next
		// calls.
		changes().prepareRead(this);
		try {
			final Iterator<E> it = core.iterator();
			return new Iterator<E>() {
				private E last;

				@Override
				public boolean hasNext() {
					return it.hasNext();
				}

				@Override
				public E next() {
					last = it.next();
					return last;
				}

				@Override
				public void remove() {
					// If remove comes before next, it.remove throws before any bookkeeping, and
					// the finally still concludes the change.
					changes().prepareChange(CSetDefault.this);
					try {
						it.remove();
						contents.removed(last);
						changed(Collections.singleton(last));
					} finally {
						changes().concludeChange(CSetDefault.this);
					}
				}
			};
		} finally {
			changes().concludeRead(this);
		}
	}

	@Override
	public boolean add(E e) {
		changes().prepareChange(this);
		try {
			boolean result = core.add(e);
			// A duplicate add returns false with no listener count and no event.
			if (result) {
				contents.added(e);
				changed(Collections.<E>emptySet());
			}
			return result;
		} finally {
			changes().concludeChange(this);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object o) {
		changes().prepareChange(this);
		try {
			boolean result = core.remove(o);
			if (result) {
				// The argument itself is reported as removed, which is unchecked but equal to the
				// element that was held.
				contents.removed(o);
				changed(Collections.singleton((E) o));
			}
			return result;
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		changes().prepareChange(this);
		try {
			// AbstractCollection.addAll calls add for each element, so each successful add nests
			// its own change bracket inside this one and propagates its own event.
			return super.addAll(c);
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		changes().prepareChange(this);
		try {
			return super.removeAll(c);
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		changes().prepareChange(this);
		try {
			return super.retainAll(c);
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public void clear() {
		// Elements are copied before clearing so they can be unregistered and reported. An empty
		// set propagates nothing.
		changes().prepareChange(this);
		try {
			if (!core.isEmpty()) {
				List<E> old = new ArrayList<E>(core);
				for (E e : old) {
					contents.removed(e);
				}
				core.clear();
				changed(old);
			}
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public void replace(Iterable<E> newContents) {
		changes().prepareChange(this);
		try {
			// newContents is copied first because it may be this set or a view of the core, which
			// would read as empty after core.clear().
			List<E> copy = new ArrayList<E>();
			for (E e : newContents) {
				copy.add(e);
			}
			List<E> old = new ArrayList<E>(core);
			for (E e : old) {
				contents.removed(e);
			}
			core.clear();
			for (E e : copy) {
				// Duplicates in the copy fail core.add, so each held element is counted once.
				if (core.add(e)) {
					contents.added(e);
				}
			}
			// Leaves only the elements that did not survive, e.g. old {a,b} and new {b,c} report
			// [a]. The event is sent even when nothing changed, then with an empty list.
			old.removeAll(core);
			changed(old);
		} finally {
			changes().concludeChange(this);
		}
	}
}
