package org.tornetro.util;

import java.util.Collections;

/**
 * Factory methods for sequences ({@link Iterable}s)
 */
public class Sequences
{
	private Sequences()
	{
	}

	/**
	 * @param t the single element
	 * @return sequence holding just t
	 */
	public static <T> Iterable<T> single(T t)
	{
		// The sequence cannot be changed and may hold a null element.
		return Collections.singletonList(t);
	}
}
