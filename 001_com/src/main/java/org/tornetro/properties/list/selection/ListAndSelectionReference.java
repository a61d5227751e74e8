package org.tornetro.properties.list.selection;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;

/**
 * {@link Reference} to a list, with the index of a selected element (-1 for none)
 * 
 * @param <T> the element type
 */
public interface ListAndSelectionReference<T> extends Reference<CList<T>> {

	/**
	 * @return the index of the selected element, -1 for none
	 */
	public Prop<Integer> selection();

}
