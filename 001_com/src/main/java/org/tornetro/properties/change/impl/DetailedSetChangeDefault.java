/*
 * Records which elements a set change removed, as a change that always starts at the set and
 * always replaces instances. The factory copies the removed elements, into a TreeSet with the
 * set's comparator when the set is sorted and a HashSet otherwise; extend merges the removals of
 * successive changes.
 */
package org.tornetro.properties.change.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeType;
import org.tornetro.properties.change.DetailedSetChange;

/**
 * {@link DetailedSetChange} of a set that started the change
 * 
 * @param <T> the element type
 */
public class DetailedSetChangeDefault<T> implements DetailedSetChange<T> {

	private final Set<T> removed;

	private DetailedSetChangeDefault(Set<T> removed) {
		this.removed = removed;
	}

	/**
	 * @param set the set that changed, whose ordering the removed elements keep
	 * @param removed the elements removed
	 * @return the change
	 */
	@SuppressWarnings("unchecked")
	public static <T> DetailedSetChangeDefault<T> create(Set<?> set, Collection<? extends T> removed) {
		Set<T> copy;
		if (set instanceof SortedSet<?>) {
			// A sorted set with natural ordering gives a null comparator, which makes the TreeSet
			// use natural ordering too.
			copy = new TreeSet<T>((java.util.Comparator<? super T>) ((SortedSet<?>) set).comparator());
		} else {
			copy = new HashSet<T>();
		}
		copy.addAll(removed);
		return new DetailedSetChangeDefault<T>(copy);
	}

	@Override
	public Set<T> elementsRemoved() {
		return removed;
	}

	@Override
	public boolean initial() {
		return true;
	}

	@Override
	public boolean sameInstances() {
		return false;
	}

	@Override
	public ChangeType type() {
		return ChangeType.SET;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Change extend(Change extension) {
		if (!(extension instanceof DetailedSetChangeDefault<?>)) {
			// Any other kind of later change drops the removal details, leaving a plain initial
			// change with replaced instances.
			return ChangeDefault.instance(true, false);
		}
		Set<T> more = ((DetailedSetChangeDefault<T>) extension).removed;
		// Null means the later change alone describes both; for example, removed {a} followed by
		// {a, b} gives null.
		if (removed.isEmpty() || more.containsAll(removed)) {
			return null;
		}
		// Keeps this change's ordering: removed {a} followed by {b} gives {a, b}.
		Set<T> all = removed instanceof TreeSet<?>
			? new TreeSet<T>(((TreeSet<T>) removed).comparator()) : new HashSet<T>();
		all.addAll(removed);
		all.addAll(more);
		return new DetailedSetChangeDefault<T>(all);
	}
}
