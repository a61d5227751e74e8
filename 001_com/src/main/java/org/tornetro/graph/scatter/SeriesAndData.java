package org.tornetro.graph.scatter;

/**
 * Groups together series and some data
 *
 * @param <T> type of data
 */
public class SeriesAndData<T> {

	/** The series */
	private final ScatterData series;
	
	/** The data */
	private final T data;

	/**
	 * @param series
	 * @param data
	 */
	SeriesAndData(ScatterData series, T data) {
		this.series = series;
		this.data = data;
	}

	/**
	 * @return the data
	 */
	public T data() {
		return data;
	}

	/**
	 * @return the series
	 */
	public ScatterData series() {
		return series;
	}

	/**
	 * Equal to other only if series ids are equal
	 */
	@Override
	public boolean equals(Object obj) {
		// Can only equal other instances
		if (obj == null) { return false; }
		// Equality depends only on the series id; the data is ignored, so entries with different
		// data but the same series are equal.
		if (obj instanceof SeriesAndData) {
			// Compare ids
			return ((SeriesAndData) obj).series.id().equals(series.id());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return series.id().hashCode();
	}
}
