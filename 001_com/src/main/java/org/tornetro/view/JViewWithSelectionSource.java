package org.tornetro.view;

import org.tornetro.collection.CCollection;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;

/**
 * A {@link JViewSource} whose views can also show and edit a selection of
 * indices.
 * 
 * @param <T> type of value viewed
 */
public interface JViewWithSelectionSource<T> extends JViewSource<T> {

	/**
	 * @param reference reference to the value to view
	 * @param selection selected indices, shared with other views
	 * @return a new view following the reference and the selection
	 */
	public JView get(Reference<? extends T> reference, Prop<? extends CCollection<Integer>> selection);
}
