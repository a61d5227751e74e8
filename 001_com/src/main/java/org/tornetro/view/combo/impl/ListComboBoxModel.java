package org.tornetro.view.combo.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.SwingUtilities;

import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.exception.InvalidValueException;
import org.tornetro.view.combo.ListComboBoxReference;

/**
 * Combo box model of a {@link ListComboBoxReference}: offers the values of its
 * list, and selects through its selection prop. It follows both on the Swing
 * thread.
 * 
 * @param <T> type of value
 */
public class ListComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T>, ChangeListener {

	private static final long serialVersionUID = 1L;

	private final ListComboBoxReference<T> reference;

	private final Class<T> clazz;

	/** The values offered, as of the last event fired */
	private List<T> values = Collections.emptyList();

	/**
	 * @param reference list and selection
	 * @param clazz class of the values
	 */
	public ListComboBoxModel(ListComboBoxReference<T> reference, Class<T> clazz) {
		this.reference = reference;
		this.clazz = clazz;
		reference.value().features().addListener(this);
		reference.selection().features().addListener(this);
		refresh();
	}

	/** Take the list's values and tell the combo box */
	@SuppressWarnings("unchecked")
	private void refresh() {
		// the list may be any List, whatever the reference's type says
		Object list = ((Prop<?>) reference.value()).get();
		// A copy, so indices stay fixed until the next event even if the list changes meanwhile; a
		// null list offers nothing.
		values = list == null ? Collections.<T> emptyList() : new ArrayList<T>((List<T>) list);
		// The -1, -1 range is the Swing convention for a selection change; the combo box rereads
		// its selected item.
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public void change(List<Changeable> changed, Map<Changeable, Change> changes) {
		// Change events may come on any thread; Swing listeners must be told on the Swing thread.
		if (SwingUtilities.isEventDispatchThread()) {
			refresh();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}

	/** Stop following the reference */
	public void dispose() {
		reference.value().features().removeListener(this);
		reference.selection().features().removeListener(this);
	}

	@Override
	public int getSize() {
		return values.size();
	}

	@Override
	public T getElementAt(int index) {
		return values.get(index);
	}

	@Override
	public void setSelectedItem(Object item) {
		// An item of another type, such as a placeholder string, selects null.
		T value = clazz.isInstance(item) ? clazz.cast(item) : null;
		if (value != reference.selection().get()) {
			try {
				reference.selection().set(value);
			} catch (InvalidValueException e) {
				// refused: the combo box shows the selection kept
			}
			// Fired even when the set is refused, so the box goes back to the selection kept.
			fireContentsChanged(this, -1, -1);
		}
	}

	@Override
	public Object getSelectedItem() {
		return reference.selection().get();
	}
}
