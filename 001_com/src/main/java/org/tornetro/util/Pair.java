package org.tornetro.util;

/**
 * Immutable pair of values
 *
 * @param <A> type of first value
 * @param <B> type of second value
 */
public class Pair<A, B>
{
	private final A a;
	private final B b;

	/**
	 * @param a first value
	 * @param b second value
	 */
	public Pair(A a, B b)
	{
		this.a = a;
		this.b = b;
	}

	/**
	 * @return first value
	 */
	public A a()
	{
		return a;
	}

	/**
	 * @return second value
	 */
	public B b()
	{
		return b;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Pair<?, ?>)) return false;
		Pair<?, ?> other = (Pair<?, ?>) obj;
		// Nulls equal only nulls. Type arguments are erased, so only the values are compared.
		return (a == null ? other.a == null : a.equals(other.a))
				&& (b == null ? other.b == null : b.equals(other.b));
	}

	@Override
	public int hashCode()
	{
		// Matches equals by counting null as 0. For example, (null, null) hashes to 0.
		return (a == null ? 0 : a.hashCode()) * 31 + (b == null ? 0 : b.hashCode());
	}

	@Override
	public String toString()
	{
		return "(" + a + ", " + b + ")";
	}
}
