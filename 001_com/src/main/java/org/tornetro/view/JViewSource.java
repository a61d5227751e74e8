package org.tornetro.view;

import org.tornetro.reference.Reference;

/**
 * Makes {@link JView}s of the values of a {@link Reference}.
 * 
 * @param <T> type of value viewed
 */
public interface JViewSource<T> {

	/**
	 * @param reference reference to the value to view
	 * @return a new view following the reference
	 */
	public JView get(Reference<? extends T> reference);
}
