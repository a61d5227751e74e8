package org.tornetro.graph;

import org.tornetro.vector.Vec;

/**
 * Finds what lies under the mouse in a graph.
 * 
 * @param <T> type of the items hit
 */
public interface HitTester<T> {

	/**
	 * @param point mouse position in the graph component, in pixels
	 * @param pixel mouse position in the data area, in pixels (as given by
	 *            {@link org.tornetro.graph.generic.DataSpaceTransform#dataToPixel(Vec)})
	 * @param data mouse position in data space
	 * @param width width of the graph in pixels
	 * @param height height of the graph in pixels
	 * @return the item under the mouse, or a miss
	 */
	public HitTest<T> test(Vec point, Vec pixel, Vec data, int width, int height);

}
