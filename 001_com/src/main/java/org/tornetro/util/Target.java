package org.tornetro.util;

/**
 * Something that accepts instances of a type
 *
 * @param <T> type of instance
 */
public interface Target<T>
{
	/**
	 * Accept an instance
	 * 
	 * @param t instance
	 */
	public void put(T t);
}
