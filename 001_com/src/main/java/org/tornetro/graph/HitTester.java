package org.tornetro.graph;

import org.tornetro.vector.Vec;

/**
 * Finds what lies under the mouse in a graph.
 * 
 * @param <T> type of the items hit
 */
public interface HitTester<T> {

	/**
	 * @param point where the mouse went down (or is, when not dragging), in
	 *            pixels of the graph
	 * @param pixel mouse position in pixels of the graph (as given by
	 *            {@link org.tornetro.graph.generic.DataSpaceTransform#dataToPixel(Vec)})
	 * @param data mouse position in data space
	 * @param width width of the graph in pixels
	 * @param height height of the graph in pixels
	 * @return the item under the mouse, or a miss
	 */
	public HitTest<T> test(Vec point, Vec pixel, Vec data, int width, int height);

}
