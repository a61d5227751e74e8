/*
 * Wraps a plain list so that every read and write goes through the change system. Reads are
 * bracketed by prepareRead and concludeRead, and writes by prepareChange and concludeChange. A
 * write that alters the contents calls changed to propagate a change from this list. Elements are
 * reported to a ContentsListener as they enter and leave, so that record must follow the core
 * exactly. AbstractList builds add(E), iterator and indexOf on the overridden get, size, set, add
 * and remove, so those go through the same brackets.
 */
package org.tornetro.collection.impl;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.tornetro.collection.CList;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.ChangeableFeatures;
import org.tornetro.properties.change.impl.ChangeDefault;
import org.tornetro.properties.change.impl.ChangeableFeaturesDefault;
import org.tornetro.properties.change.impl.InternalChangeImplementation;
import org.tornetro.system.ChangeSystem;
import org.tornetro.system.Props;

/**
 * {@link CList} over another {@link List}; a change of the list or of a changeable element is
 * a change of the list
 * 
 * @param <E> the element type
 */
public class CListDefault<E> extends AbstractList<E> implements CList<E> {

	private final List<E> core;
	private final ContentsListener contents = new ContentsListener(this);
	private final ChangeableFeatures features = new ChangeableFeaturesDefault(new InternalChangeImplementation() {
		@Override
		public Change internalChange(Changeable changeable, Change change,
				List<Changeable> upstream, Map<Changeable, Change> upstreamChanges) {
			return ChangeDefault.instance(false, true);
		}
	}, this);

	/**
	 * Create an empty list
	 */
	public CListDefault() {
		this(new ArrayList<E>());
	}

	/**
	 * @param initialCapacity capacity of the empty list
	 */
	public CListDefault(int initialCapacity) {
		this(new ArrayList<E>(initialCapacity));
	}

	/**
	 * @param core the list holding the elements; it must be changed only through this list
	 */
	public CListDefault(List<E> core) {
		this.core = core;
		// Elements already in the given list are registered, as later additions are.
		for (E e : core) {
			contents.added(e);
		}
	}

	/**
	 * @param contents initial contents, copied
	 * @return a new list
	 */
	public static <E> CListDefault<E> create(Collection<? extends E> contents) {
		// Copied into a new ArrayList so the caller's collection never becomes the core.
		return new CListDefault<E>(new ArrayList<E>(contents));
	}

	/**
	 * @param contents initial contents, copied
	 * @return a new list
	 */
	public static <E> CListDefault<E> editable(Collection<? extends E> contents) {
		return create(contents);
	}

	@Override
	public ChangeableFeatures features() {
		return features;
	}

	private static ChangeSystem changes() {
		return Props.getPropSystem().getChangeSystem();
	}

	private void changed() {
		changes().propagateChange(this, ChangeDefault.instance(true, false));
	}

	@Override
	public E get(int index) {
		changes().prepareRead(this);
		try {
			return core.get(index);
		} finally {
			changes().concludeRead(this);
		}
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
	public E set(int index, E element) {
		changes().prepareChange(this);
		try {
			E old = core.set(index, element);
			contents.removed(old);
			contents.added(element);
			// The comparison is by identity. Setting the same instance back propagates nothing,
			// while an equal but distinct instance does. modCount stays unchanged because the size
			// does not change.
			if (old != element) {
				changed();
			}
			return old;
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public void add(int index, E element) {
		changes().prepareChange(this);
		try {
			core.add(index, element);
			contents.added(element);
			// modCount lets AbstractList's iterators fail fast when the list is structurally
			// changed during iteration.
			modCount++;
			changed();
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public E remove(int index) {
		changes().prepareChange(this);
		try {
			E old = core.remove(index);
			contents.removed(old);
			modCount++;
			changed();
			return old;
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		changes().prepareChange(this);
		try {
			boolean result = core.addAll(index, c);
			// core.addAll returns false for an empty collection, so then nothing is registered and
			// no change is propagated.
			if (result) {
				for (E e : c) {
					contents.added(e);
				}
				modCount++;
				changed();
			}
			return result;
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		return addAll(size(), c);
	}

	@Override
	public void clear() {
		changes().prepareChange(this);
		try {
			if (!core.isEmpty()) {
				for (E e : core) {
					contents.removed(e);
				}
				core.clear();
				modCount++;
				changed();
			}
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		changes().prepareChange(this);
		try {
			// The inherited removeAll removes through the iterator, which calls the overridden
			// remove(int) for each match. Each of those nested changes propagates inside this
			// outer bracket.
			return super.removeAll(c);
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		changes().prepareChange(this);
		try {
			// As with removeAll, each removal runs through remove(int) inside this bracket.
			return super.retainAll(c);
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public void replace(Iterable<E> newContents) {
		changes().prepareChange(this);
		try {
			// The new contents are copied before core is cleared, so passing this list, or a view
			// of it, still yields its old elements instead of nothing.
			List<E> copy = new ArrayList<E>();
			for (E e : newContents) {
				copy.add(e);
			}
			for (E e : core) {
				contents.removed(e);
			}
			core.clear();
			for (E e : copy) {
				core.add(e);
				contents.added(e);
			}
			// Unlike clear, replace propagates a change even when the new contents equal the old
			// or are empty.
			modCount++;
			changed();
		} finally {
			changes().concludeChange(this);
		}
	}
}
