package org.tornetro.view.combo;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;

/**
 * The list of values a combo box offers, and the value selected.
 * 
 * @param <T> type of value
 */
public interface ListComboBoxReference<T> extends Reference<CList<T>> {

	/**
	 * @return the value selected (possibly null)
	 */
	public Prop<T> selection();
}
