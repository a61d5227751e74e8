package org.tornetro.graph.category;

import org.tornetro.properties.change.Immutable;

/**
 * Immutable snapshot of category data: the items, and the two sets of
 * category values they are arranged by
 * 
 */
public class CategorySource implements Immutable {

	private final Iterable<CategoryItem> items;
	private final Iterable<? extends Object> aValues;
	private final Iterable<? extends Object> bValues;

	/**
	 * The iterables are stored as given, not copied, so this snapshot stays unchanged only while
	 * callers never modify them after construction.
	 */
	public CategorySource(Iterable<CategoryItem> items,
			Iterable<? extends Object> aValues,
			Iterable<? extends Object> bValues) {
		this.items = items;
		this.aValues = aValues;
		this.bValues = bValues;
	}

	/**
	 * @return first layer of items (A values)
	 */
	public final Iterable<? extends Object> a() {
		return aValues;
	}

	/**
	 * @return second layer of items (B values)
	 */
	public final Iterable<? extends Object> b() {
		return bValues;
	}

	/**
	 * @return the actual items within the data (Actual data points)
	 */
	public final Iterable<CategoryItem> items() {
		return items;
	}
}
