package org.tornetro.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List of listeners that may be added and removed while it is being iterated
 * to notify them
 *
 * @param <T> listener type
 */
public class Listeners<T> extends CopyOnWriteArrayList<T>
{
	/**
	 * Each add or remove copies the array, so an iteration already in progress keeps its snapshot.
	 */
	private static final long serialVersionUID = 1L;
}
