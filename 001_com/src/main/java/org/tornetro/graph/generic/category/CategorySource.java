package org.tornetro.graph.generic.category;

import org.tornetro.properties.change.Immutable;

/**
 * The items of a category graph, and the categories a and b in the order
 * they are shown
 * 
 * @param <T> type of the item ids
 */
public class CategorySource<T> implements Immutable {

	private final Iterable<CategoryItem<T>> items;
	private final Iterable<? extends Object> aValues;
	private final Iterable<? extends Object> bValues;

	/**
	 * The order of aValues and bValues is the order the categories are shown. All three iterables
	 * are stored as given.
	 */
	public CategorySource(Iterable<CategoryItem<T>> items, Iterable<? extends Object> aValues,
			Iterable<? extends Object> bValues) {
		this.items = items;
		this.aValues = aValues;
		this.bValues = bValues;
	}

	public final Iterable<? extends Object> a() {
		return aValues;
	}

	public final Iterable<? extends Object> b() {
		return bValues;
	}

	public final Iterable<CategoryItem<T>> items() {
		return items;
	}

}
