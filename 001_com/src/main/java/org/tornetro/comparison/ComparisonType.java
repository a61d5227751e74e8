package org.tornetro.comparison;

/**
 * Ways of comparing a value with another
 */
public enum ComparisonType
{
	/** Value is more than the other */
	MORE_THAN,
	/** Value is more than or equal to the other */
	MORE_THAN_OR_EQUAL,
	/** Value is less than the other */
	LESS_THAN,
	/** Value is less than or equal to the other */
	LESS_THAN_OR_EQUAL;

	/**
	 * @param value value
	 * @param other value to compare with
	 * @return true if value compares with other in this way
	 */
	public <T extends Comparable<? super T>> boolean compare(T value, T other)
	{
		// value must not be null. For example, LESS_THAN.compare(3, 5) gives c < 0, so the result
		// is true.
		int c = value.compareTo(other);
		switch (this)
		{
			case MORE_THAN:
				return c > 0;
			case MORE_THAN_OR_EQUAL:
				return c >= 0;
			case LESS_THAN:
				return c < 0;
			// Only LESS_THAN_OR_EQUAL is left at this point.
			default:
				return c <= 0;
		}
	}
}
