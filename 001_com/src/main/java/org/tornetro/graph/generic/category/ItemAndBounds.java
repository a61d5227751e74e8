package org.tornetro.graph.generic.category;

import java.awt.Rectangle;

/**
 * An item of a category graph and where it is drawn
 * 
 * @param <T> type of the item id
 */
class ItemAndBounds<T> {
	final CategoryItem<T> item;
	final Rectangle bounds;

	ItemAndBounds(CategoryItem<T> item, Rectangle bounds) {
		this.item = item;
		this.bounds = bounds;
	}

	@Override
	public String toString() {
		return "item @ " + bounds;
	}

	/**
	 * Equal when the items are the same (the bounds follow from the item)
	 */
	@Override
	public boolean equals(Object o) {
		// This uses identity on the item, not equals, and ignores the bounds.
		return o instanceof ItemAndBounds && ((ItemAndBounds<?>) o).item == item;
	}

	@Override
	public int hashCode() {
		// The identity hash matches the identity comparison in equals.
		return System.identityHashCode(item);
	}

}
