/*
 * Adapts underCursor to the HitTester interface for tooltips. It holds the settings, source and
 * sort property, so each test rebuilds item bounds from the current state. Only the location
 * argument is used.
 */
package org.tornetro.graph.generic.category;

import org.tornetro.graph.category.CategorySelect;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.HitTest;
import org.tornetro.graph.HitTester;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

class CategoryGraphHitTester<T extends Comparable<T>> implements HitTester<ItemAndBounds<T>> {

	private final GraphSettings<T> settings; 
	private final Prop<CategorySource<T>> source;
	private final Prop<CategorySelect> sortBy;
	
	CategoryGraphHitTester(GraphSettings<T> settings, Prop<CategorySource<T>> source,
			Prop<CategorySelect> sortBy) {
		this.settings = settings;
		this.source = source;
		this.sortBy = sortBy;
	}

	@Override
	public HitTest<ItemAndBounds<T>> test(Vec point, Vec location, Vec pixel, int buttons, int modifiers) {
		return CategoryGraphActions.underCursor(settings, source, sortBy, location);
	}

}
