package org.tornetro.collection.impl;

import java.util.Iterator;

/**
 * {@link Iterator} over another iterator, refusing {@link #remove()}
 * 
 * @param <E> the element type
 */
public class UnmodifiableIterator<E> implements Iterator<E> {

	private final Iterator<E> core;

	/**
	 * @param core the iterator to read from
	 */
	public UnmodifiableIterator(Iterator<E> core) {
		this.core = core;
	}

	@Override
	public boolean hasNext() {
		return core.hasNext();
	}

	@Override
	public E next() {
		return core.next();
	}

	@Override
	public void remove() {
		// Lets callers walk a collection without changing it behind its owner.
		throw new UnsupportedOperationException("Cannot remove through this iterator");
	}
}
