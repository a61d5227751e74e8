package org.tornetro.util;

/**
 * Helpers for writing comparisons
 */
public class CompUtil
{
	private CompUtil()
	{
	}

	/**
	 * @param a first value
	 * @param b second value
	 * @return comparison of a and b
	 */
	public static <T extends Comparable<? super T>> int compare(T a, T b)
	{
		// a must not be null, since compareTo is called on it.
		return a.compareTo(b);
	}

	/**
	 * Combine comparisons, most significant first
	 * 
	 * @param comparisons results of comparisons, most significant first
	 * @return first non-zero comparison, or 0 if all are 0
	 */
	public static int compareList(int... comparisons)
	{
		// compareList(0, -2, 5) gives -2, and no arguments give 0. All comparisons are computed by
		// the caller before the call, even those never looked at.
		for (int c : comparisons)
		{
			if (c != 0) return c;
		}
		return 0;
	}
}
