package org.tornetro.properties.list.selection;

import org.tornetro.collection.CList;
import org.tornetro.collection.CSet;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;

/**
 * {@link Reference} to a list, with the indices of the selected elements
 * 
 * @param <T> the element type
 */
public interface MultiSelectionReference<T> extends Reference<CList<T>> {

	/**
	 * @return the indices of the selected elements
	 */
	public Prop<CSet<Integer>> selection();

}
