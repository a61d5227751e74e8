package org.tornetro.properties.list.selection.impl;

import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.CSet;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.MultiSelectionReference;

/**
 * Default {@link MultiSelectionReference}, over a list prop and a prop of selected indices
 * 
 * @param <T> the element type
 */
public class MultiSelectionReferenceDefault<T> extends BeanDefault implements MultiSelectionReference<T> {

	private final Prop<CList<T>> value;
	private final Prop<CSet<Integer>> selection;

	/**
	 * @param value the list, a {@link CList}
	 * @param selection the indices of the selected elements
	 */
	@SuppressWarnings("unchecked")
	public MultiSelectionReferenceDefault(Prop<? extends List<T>> value, Prop<CSet<Integer>> selection) {
		// Unchecked cast: the list prop must really hold a CList, or using value() as one fails.
		this.value = addProp((Prop<CList<T>>) (Prop<?>) value);
		// Indices are not kept within the list here; SetPropEnforcedSelection can supply a set
		// that is.
		this.selection = addProp(selection);
	}

	@Override
	public Prop<CList<T>> value() {
		return value;
	}

	@Override
	public Prop<CSet<Integer>> selection() {
		return selection;
	}
}
