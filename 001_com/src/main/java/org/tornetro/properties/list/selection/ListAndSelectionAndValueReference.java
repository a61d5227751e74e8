package org.tornetro.properties.list.selection;

import org.tornetro.properties.Prop;

/**
 * {@link ListAndSelectionReference} that also gives the selected element. The three stay in
 * step: setting the selected value selects it, and when the list changes the selection follows
 * the selected element.
 * 
 * @param <T> the element type
 */
public interface ListAndSelectionAndValueReference<T> extends ListAndSelectionReference<T> {

	/**
	 * @return the selected element, null for none
	 */
	public Prop<T> selectedValue();

}
