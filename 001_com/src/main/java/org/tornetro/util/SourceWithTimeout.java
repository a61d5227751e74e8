package org.tornetro.util;

/**
 * {@link Source} that can also wait for a limited time for an instance
 *
 * @param <T> type of instance
 */
public interface SourceWithTimeout<T> extends Source<T>
{
	/**
	 * Get an instance, waiting at most the given time for one
	 * 
	 * @param timeoutMillis time to wait, in milliseconds
	 * @return instance
	 * @throws NoInstanceAvailableWithinTimeoutException if no instance arrives in time
	 */
	public T get(long timeoutMillis) throws NoInstanceAvailableWithinTimeoutException;
}
