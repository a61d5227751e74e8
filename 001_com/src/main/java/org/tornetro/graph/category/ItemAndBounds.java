/*
 * Pairs a category item with the rectangle it occupies. Two pairs are equal when they hold the
 * very same item object, whatever their bounds. The no-argument form holds nulls.
 */
package org.tornetro.graph.category;

import java.awt.Rectangle;

class ItemAndBounds {
	final CategoryItem item;
	final Rectangle bounds;

	ItemAndBounds(CategoryItem item, Rectangle bounds) {
		super();
		this.item = item;
		this.bounds = bounds;
	}

	ItemAndBounds() {
		this.item = null;
		this.bounds = null;
	}

	public String toString() {
		return "item @ " + bounds;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof ItemAndBounds)) {
			return false;
		}
		return ((ItemAndBounds) o).item == item;
	}
}
