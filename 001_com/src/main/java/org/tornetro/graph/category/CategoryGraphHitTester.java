package org.tornetro.graph.category;

import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.HitTest;
import org.tornetro.graph.HitTester;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

/**
 * A hit tester for CategoryGraphs.
 * Instances of this class are immutable.
 *
 */
class CategoryGraphHitTester implements HitTester<ItemAndBounds>
{
	
	/** The GraphSettings entity used for hit testing */
	private final GraphSettings settings;

	/** The CategorySource containing items*/
	private final Prop<CategorySource> source;

	/** The CategorySelect describing how to sort the items*/
	private final Prop<CategorySelect> sortBy;
		


	/**
	 * @param settings contains graph settings
	 * @param source to get CategorySource
	 * @param sortBy to get CategorySelect
	 */
	CategoryGraphHitTester(GraphSettings settings,
			Prop<CategorySource> source, Prop<CategorySelect> sortBy)
	{
		// Only references are kept, so each test reads the current source, sort and settings.
		this.settings = settings;
		this.source = source;
		this.sortBy = sortBy;
	}

	/* (non-Javadoc)
	 * @see org.tornetro.graph.HitTester#test(org.tornetro.vector.Vec, 
	 * org.tornetro.vector.Vec, org.tornetro.vector.Vec, int, int)
	 */
	@Override
	public HitTest<ItemAndBounds> test(Vec start, Vec current, Vec delta,
			int button, int onDown)
	{
		// Uses the current point, unlike button rollover, which uses the start point.
		return CategoryGraphActions.underCursor(settings, source, sortBy, current);
	}

}
