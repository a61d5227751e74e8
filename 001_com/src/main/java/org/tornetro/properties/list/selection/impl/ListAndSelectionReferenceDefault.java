package org.tornetro.properties.list.selection.impl;

import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionReference;

/**
 * Default {@link ListAndSelectionReference}, over a list prop and a selection prop
 * 
 * @param <T> the element type
 */
public class ListAndSelectionReferenceDefault<T> extends BeanDefault implements ListAndSelectionReference<T> {

	private final Prop<CList<T>> value;
	private final Prop<Integer> selection;

	/**
	 * The two props are independent: the selection is not adjusted when the list changes.
	 */
	@SuppressWarnings("unchecked")
	private ListAndSelectionReferenceDefault(Prop<? extends List<T>> value, Prop<Integer> selection) {
		// Unchecked cast: the list prop must really hold a CList, or using value() as one fails
		// with a ClassCastException.
		this.value = addProp((Prop<CList<T>>) (Prop<?>) value);
		this.selection = addProp(selection);
	}

	/**
	 * @param value the list, a {@link CList}
	 * @param selection the index of the selected element, -1 for none
	 * @return the reference
	 */
	public static <T> ListAndSelectionReferenceDefault<T> create(Prop<? extends List<T>> value, Prop<Integer> selection) {
		return new ListAndSelectionReferenceDefault<T>(value, selection);
	}

	@Override
	public Prop<CList<T>> value() {
		return value;
	}

	@Override
	public Prop<Integer> selection() {
		return selection;
	}
}
