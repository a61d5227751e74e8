package org.tornetro.properties.list;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;

/**
 * {@link Prop} holding a {@link CList}, iterating over the list's elements
 * 
 * @param <T> the element type
 */
public interface ListProp<T> extends Prop<CList<T>>, Iterable<T> {

	/**
	 * @return size of the list
	 */
	public int size();

	/**
	 * @param index index in the list
	 * @return the element at the index
	 */
	public T get(int index);

	/**
	 * @param element added to the end of the list
	 * @return true
	 */
	public boolean add(T element);

	/**
	 * @param newContents replace the list's contents, as one change
	 */
	public void replace(Iterable<T> newContents);

}
