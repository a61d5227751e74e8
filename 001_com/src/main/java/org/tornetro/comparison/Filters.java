package org.tornetro.comparison;

import java.util.function.Predicate;

/**
 * Factory methods for filters of values
 */
public class Filters
{
	private Filters()
	{
	}

	/**
	 * @param type how to compare
	 * @param bound value to compare with
	 * @return filter accepting the non-null values that compare with bound in the given way
	 */
	public static <T extends Comparable<? super T>> Predicate<T> comparison(final ComparisonType type, final T bound)
	{
		return new Predicate<T>()
		{
			@Override
			public boolean test(T value)
			{
				// Null is rejected before compareTo is called. For example, comparison(MORE_THAN,
				// 5) accepts 6 but rejects 5 and null.
				return value != null && type.compare(value, bound);
			}
		};
	}
}
