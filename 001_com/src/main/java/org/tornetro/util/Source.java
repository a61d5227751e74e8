package org.tornetro.util;

/**
 * Something that supplies instances of a type on request, e.g. by creating them
 * or by asking the user for them.
 *
 * @param <T> type of instance
 */
public interface Source<T>
{
	/**
	 * Get an instance
	 * 
	 * @return instance
	 * @throws NoInstanceAvailableException if no instance can be supplied (e.g. the user cancelled)
	 */
	public T get() throws NoInstanceAvailableException;
}
