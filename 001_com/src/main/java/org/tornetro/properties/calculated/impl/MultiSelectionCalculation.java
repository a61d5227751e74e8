package org.tornetro.properties.calculated.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;

/**
 * Calculates the elements of a list at a set of selected indices, in index order
 * 
 * @param <T> the element type
 */
public class MultiSelectionCalculation<T> implements Calculation<List<T>> {

	/**
	 * The list is read on each calculate and never changed here.
	 */
	private final Prop<? extends List<T>> list;
	private final Prop<? extends Set<Integer>> indices;

	private MultiSelectionCalculation(Prop<? extends List<T>> list, Prop<? extends Set<Integer>> indices) {
		this.list = list;
		this.indices = indices;
	}

	/**
	 * @param list the list
	 * @param indices the selected indices; those outside the list are skipped
	 * @return the calculation
	 */
	public static <T> MultiSelectionCalculation<T> create(Prop<? extends List<T>> list, Prop<? extends Set<Integer>> indices) {
		return new MultiSelectionCalculation<T>(list, indices);
	}

	@Override
	public List<T> calculate() {
		// A new list on every call, so callers may keep or change it.
		List<T> result = new ArrayList<T>();
		List<T> l = list.get();
		Set<Integer> s = indices.get();
		// A missing list or index set gives an empty result, not an error.
		if (l == null || s == null) {
			return result;
		}
		// Walking the list rather than the set gives list order and skips indices out of range.
		// For example, [a, b, c] with {2, 0, 7} gives [a, c].
		for (int i = 0; i < l.size(); i++) {
			if (s.contains(i)) {
				result.add(l.get(i));
			}
		}
		return result;
	}

	@Override
	public Set<? extends Changeable> getSources() {
		// Both props are sources, so a change of either one is a change of the result.
		return new IdentityHashSet<Changeable>(Arrays.<Changeable>asList(list, indices));
	}
}
