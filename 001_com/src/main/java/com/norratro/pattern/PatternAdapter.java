package com.norratro.pattern;

import java.util.Set;

import org.tornetro.vector.Vec;

/**
 * Default implementation that does nothing
 * @param <T> type of item
 */
public abstract class PatternAdapter<T> implements PatternListener<T> {

	/**
	 * Empty bodies let subclasses override only the events they need.
	 */
	@Override
	public void click(int index, T item) {
		//no default implementation
	}

	@Override
	public void drag(Set<Integer> selection, Set<T> selectedItems) {
		//no default implementation
	}

	@Override
	public void move(int index, T item, Vec offset, Vec area) {
		//no default implementation
	}

	@Override
	public void press(int index, T item) {
		//no default implementation
	}

	@Override
	public void release(Set<Integer> selection, Set<T> selectedItems) {
		//no default implementation
	}

}
