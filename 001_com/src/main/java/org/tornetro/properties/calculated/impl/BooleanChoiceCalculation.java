package org.tornetro.properties.calculated.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.ListProp;
import org.tornetro.properties.list.impl.ListPropDefault;

/**
 * Calculates the value of one of two props, chosen by a boolean prop
 * 
 * @param <T> the type of value
 */
public class BooleanChoiceCalculation<T> implements Calculation<T> {

	private final Prop<Boolean> choice;
	private final Prop<? extends T> ifTrue;
	private final Prop<? extends T> ifFalse;

	private BooleanChoiceCalculation(Prop<Boolean> choice, Prop<? extends T> ifTrue, Prop<? extends T> ifFalse) {
		this.choice = choice;
		this.ifTrue = ifTrue;
		this.ifFalse = ifFalse;
	}

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @param choice chooses the list
	 * @param ifTrue the list used while the choice is true
	 * @param ifFalse the list used otherwise
	 * @return a read-only prop of a list with the contents of the chosen list; its list is a
	 *         {@link org.tornetro.collection.CList}, and the prop serves as a prop of either
	 */
	@SuppressWarnings("rawtypes")
	public static <T> ListProp createList(Class<T> clazz, String name, Prop<Boolean> choice,
			Prop<? extends List<T>> ifTrue, Prop<? extends List<T>> ifFalse) {
		final BooleanChoiceCalculation<List<T>> calculation = new BooleanChoiceCalculation<List<T>>(choice, ifTrue, ifFalse);
		return ListPropDefault.calculated(clazz, name, new Calculation<List<T>>() {
			@Override
			public List<T> calculate() {
				List<T> list = calculation.calculate();
				// A null chosen list becomes an empty list, so the list prop never holds null.
				return list == null ? Collections.<T>emptyList() : list;
			}

			@Override
			public Set<? extends Changeable> getSources() {
				return calculation.getSources();
			}
		});
	}

	@Override
	public T calculate() {
		// A null choice counts as false.
		return Boolean.TRUE.equals(choice.get()) ? ifTrue.get() : ifFalse.get();
	}

	@Override
	public Set<? extends Changeable> getSources() {
		// Both branches are sources, so a change to the unchosen prop also triggers a calculation.
		// If both branches are the same prop, the identity set keeps it once.
		return new IdentityHashSet<Changeable>(Arrays.<Changeable>asList(choice, ifTrue, ifFalse));
	}
}
