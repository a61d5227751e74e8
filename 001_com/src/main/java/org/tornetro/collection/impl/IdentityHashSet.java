package org.tornetro.collection.impl;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * {@link java.util.Set} comparing elements by identity rather than equals
 * 
 * @param <E> the element type
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

	/**
	 * Every value is TRUE, so put and remove return null exactly when the element was not held.
	 * Null is accepted as an element.
	 */
	private final Map<E, Boolean> map = new IdentityHashMap<E, Boolean>();

	/**
	 * Create an empty set
	 */
	public IdentityHashSet() {
	}

	/**
	 * @param contents initial contents
	 */
	public IdentityHashSet(Collection<? extends E> contents) {
		addAll(contents);
	}

	@Override
	public Iterator<E> iterator() {
		// The key set iterator supports remove, which removes the element from the map.
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean add(E e) {
		return map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	@Override
	public boolean remove(Object o) {
		return map.remove(o) != null;
	}

	@Override
	public void clear() {
		map.clear();
	}
}
