package org.tornetro.view.combo.impl;

import java.util.List;
import java.util.Map;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.changeable.impl.ChangeablePropDefault;
import org.tornetro.view.combo.ListComboBoxReference;

/**
 * Default {@link ListComboBoxReference}: a list prop, and a selection prop
 * which, when constrained, holds a value of the list: when the list loses the
 * value selected, the selection moves to the first value (or to null, if
 * allowed).
 * 
 * @param <T> type of value
 */
public class ListComboBoxReferenceDefault<T> extends BeanDefault implements ListComboBoxReference<T>, ChangeListener {

	private final Prop<CList<T>> value;

	private final Prop<T> selection;

	private final boolean constrained;

	private final boolean allowNull;

	private ListComboBoxReferenceDefault(Prop<CList<T>> value, Prop<T> selection, boolean constrained,
		boolean allowNull) {
		this.value = addProp(value);
		this.selection = addProp(selection);
		this.constrained = constrained;
		this.allowNull = allowNull;
		if (constrained) {
			value.features().addListener(this);
			constrain();
		}
	}

	/**
	 * @param value list of values offered
	 * @param valueClass class of the values
	 * @param constrained whether the selection must be a value of the list
	 * @param allowNull whether a constrained selection may be null
	 * @return the reference, with nothing selected (or the first value, if
	 *         the selection is constrained and may not be null)
	 */
	public static <S> ListComboBoxReference<S> create(Prop<CList<S>> value, Class<S> valueClass, boolean constrained,
		boolean allowNull) {
		return new ListComboBoxReferenceDefault<S>(value, ChangeablePropDefault.editable(valueClass, "selection", null),
			constrained, allowNull);
	}

	/**
	 * @param value list of values offered
	 * @param selection value selected, not constrained
	 * @return the reference
	 */
	static <S> ListComboBoxReference<S> create(Prop<CList<S>> value, Prop<S> selection) {
		return new ListComboBoxReferenceDefault<S>(value, selection, false, true);
	}

	/** Keep the selection in the list */
	@SuppressWarnings("unchecked")
	private void constrain() {
		// the list may be any List, whatever the prop's type says
		List<T> list = (List<T>) ((Prop<?>) value).get();
		T selected = selection.get();
		boolean empty = list == null || list.isEmpty();
		if (selected == null ? !allowNull && !empty : empty || !list.contains(selected)) {
			selection.set(empty || allowNull ? null : list.get(0));
		}
	}

	@Override
	public void change(List<Changeable> changed, Map<Changeable, Change> changes) {
		if (constrained) {
			constrain();
		}
	}

	/** Stop keeping the selection in the list, once the view using this is disposed */
	public void dispose() {
		value.features().removeListener(this);
	}

	@Override
	public Prop<T> selection() {
		return selection;
	}

	@Override
	public Prop<CList<T>> value() {
		return value;
	}
}
