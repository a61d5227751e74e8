package org.tornetro.view.combo.impl;

import javax.swing.JComboBox;

import java.util.List;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.view.combo.ListComboBoxReference;
import org.tornetro.view.impl.ChangeableView;

/**
 * A combo box offering the values of a list, bound to a selection prop.
 * 
 * @param <T> type of value
 */
public class ListComboView<T> extends ChangeableView {

	private final ListComboBoxReference<T> reference;

	private final ListComboBoxModel<T> model;

	private final JComboBox<T> combo;

	private final Prop<Boolean> locked;

	private ListComboView(ListComboBoxReference<T> reference, Class<T> clazz, Prop<Boolean> locked) {
		this.reference = reference;
		this.locked = locked;
		model = new ListComboBoxModel<T>(reference, clazz);
		combo = new JComboBox<T>(model);
		follow(locked);
	}

	/**
	 * @param clazz class of the values
	 * @param list values offered
	 * @param selection value selected
	 * @return the view
	 */
	public static <T> ListComboView<T> create(Class<T> clazz, Prop<? extends List<T>> list, Prop<T> selection) {
		return create(clazz, list, selection, (Prop<Boolean>) null);
	}

	/**
	 * @param clazz class of the values
	 * @param list values offered
	 * @param selection value selected
	 * @param locked true to disable the combo box
	 * @return the view
	 */
	public static <T> ListComboView<T> create(Class<T> clazz, Prop<? extends List<T>> list, Prop<T> selection,
		boolean locked) {
		return create(clazz, list, selection, Props.create("locked", locked));
	}

	/**
	 * @param clazz class of the values
	 * @param list values offered
	 * @param selection value selected
	 * @param locked no selecting while it holds true; may be null
	 * @return the view
	 */
	public static <T> ListComboView<T> create(Class<T> clazz, Prop<? extends List<T>> list, Prop<T> selection,
		Prop<Boolean> locked) {
		@SuppressWarnings("unchecked")
		Prop<CList<T>> values = (Prop<CList<T>>) list;
		return new ListComboView<T>(ListComboBoxReferenceDefault.create(values, selection), clazz, locked);
	}

	/**
	 * @param list values offered
	 * @param clazz class of the values
	 * @param constrained whether the selection must be a value of the list
	 * @param allowNull whether a constrained selection may be null
	 * @return the view, with a selection of its own
	 */
	public static <T> ListComboView<T> create(Prop<CList<T>> list, Class<T> clazz, boolean constrained,
		boolean allowNull) {
		return create(list, clazz, constrained, allowNull, null);
	}

	/**
	 * @param list values offered
	 * @param clazz class of the values
	 * @param constrained whether the selection must be a value of the list
	 * @param allowNull whether a constrained selection may be null
	 * @param locked no selecting while it holds true; may be null
	 * @return the view, with a selection of its own
	 */
	public static <T> ListComboView<T> create(Prop<CList<T>> list, Class<T> clazz, boolean constrained,
		boolean allowNull, Prop<Boolean> locked) {
		return new ListComboView<T>(ListComboBoxReferenceDefault.create(list, clazz, constrained, allowNull), clazz,
			locked);
	}

	/**
	 * @return the list and selection
	 */
	public ListComboBoxReference<T> getReference() {
		return reference;
	}

	@Override
	public void update() {
		combo.setEnabled(locked == null || !Boolean.TRUE.equals(locked.get()));
		combo.repaint();
	}

	/**
	 * @return the combo box, raw so that callers may set a prototype display value of another
	 *         type (e.g. a placeholder string)
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public JComboBox getComponent() {
		return combo;
	}

	@Override
	public void dispose() {
		super.dispose();
		model.dispose();
		if (reference instanceof ListComboBoxReferenceDefault)
			((ListComboBoxReferenceDefault<T>) reference).dispose();
	}
}
