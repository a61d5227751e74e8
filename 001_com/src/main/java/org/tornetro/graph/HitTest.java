package org.tornetro.graph;

/**
 * Result of a hit test: either a hit on a value, or a miss.
 * 
 * @param <T> type of the value hit
 */
public final class HitTest<T> {

	/**
	 * One shared miss serves every type parameter. Its value is always null, so no T is ever
	 * stored in it.
	 */
	private static final HitTest<Object> MISS = new HitTest<Object>(false, null);

	private final boolean hit;
	private final T value;

	private HitTest(boolean hit, T value) {
		this.hit = hit;
		this.value = value;
	}

	/**
	 * @param value the value hit
	 * @return a hit on value
	 */
	public static <T> HitTest<T> hit(T value) {
		return new HitTest<T>(true, value);
	}

	/**
	 * @return a miss
	 */
	@SuppressWarnings("unchecked")
	public static <T> HitTest<T> miss() {
		// This unchecked cast holds because MISS carries only a null value and never a T.
		return (HitTest<T>) MISS;
	}

	/**
	 * @return true if something was hit
	 */
	public boolean hit() {
		return hit;
	}

	/**
	 * @return the value hit, or null for a miss
	 */
	public T value() {
		return value;
	}

	/**
	 * Two tests are equal when both miss, or both hit equal values.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof HitTest)) {
			return false;
		}
		HitTest<?> other = (HitTest<?>) o;
		if (hit != other.hit) {
			return false;
		}
		// All misses are equal to each other whatever they hold. Hits compare their values with a
		// null-safe equals.
		return !hit || (value == null ? other.value == null : value.equals(other.value));
	}

	@Override
	public int hashCode() {
		// This agrees with equals: every miss hashes to 0, and hits start at 31, so a hit on null
		// differs from a miss.
		return hit ? 31 + (value == null ? 0 : value.hashCode()) : 0;
	}

	@Override
	public String toString() {
		return hit ? "hit " + value : "miss";
	}
}
