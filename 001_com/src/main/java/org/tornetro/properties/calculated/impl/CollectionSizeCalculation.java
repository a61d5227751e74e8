package org.tornetro.properties.calculated.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;

/**
 * Calculates the size of a collection held in a prop (0 when it holds null)
 */
public class CollectionSizeCalculation implements Calculation<Integer> {

	private final Prop<? extends Collection<?>> collection;

	private CollectionSizeCalculation(Prop<? extends Collection<?>> collection) {
		this.collection = collection;
	}

	/**
	 * @param name name of prop
	 * @param collection prop of the collection
	 * @return a read-only prop of the collection's size
	 */
	public static Prop<Integer> prop(String name, Prop<? extends Collection<?>> collection) {
		return new CalculatedProp<Integer>(PropName.create(Integer.class, name), new CollectionSizeCalculation(collection));
	}

	@Override
	public Integer calculate() {
		Collection<?> c = collection.get();
		// A size for null is 0, so the prop always has a value.
		return c == null ? 0 : c.size();
	}

	@Override
	public Set<? extends Changeable> getSources() {
		// The collection prop is the only source, so a change to it invalidates the size.
		return Collections.singleton(collection);
	}
}
