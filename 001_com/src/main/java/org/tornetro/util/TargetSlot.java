package org.tornetro.util;

/**
 * {@link Target} that holds the last instance put into it, for another thread to read
 *
 * @param <T> type of instance
 */
public class TargetSlot<T> implements Target<T>
{
	/**
	 * volatile so a value put on one thread is seen by get on another without locking. Only the
	 * last value is kept.
	 */
	private volatile T value;

	@Override
	public void put(T t)
	{
		value = t;
	}

	/**
	 * @return last instance put, or null if none yet
	 */
	public T get()
	{
		return value;
	}
}
