package org.tornetro.graph.generic.overlay.movable;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.vector.Vec;

/**
 * Draws an object (a threshold) on a graph and moves it with the mouse, by
 * editing its props. A part of the object that can be dragged is given by a
 * P; null is no part.
 * <p>
 * Pixels are those of the graph, as given by the {@link DataSpaceTransform}.
 * 
 * @param <T> type of the objects moved
 * @param <P> type of the parts dragged
 */
public interface Mover<T, P> {

	/**
	 * @param bounds the data area, in pixels
	 * @param selected true if the object is the selected one
	 * @param hovered true if the mouse is over the object
	 */
	public void paint(T object, DataSpaceTransform transform, Graphics2D g, Rectangle bounds, boolean selected,
			boolean hovered);

	/**
	 * @return true if a click at the given pixel (data point) selects the
	 *         object
	 */
	public boolean clickWillSelect(T object, DataSpaceTransform transform, int x, int y, Vec data);

	/**
	 * @return the part that a press at the given pixel (data point) starts to
	 *         drag, or null for none
	 */
	public P pressWillStartDrag(T object, DataSpaceTransform transform, int x, int y, Vec data);

	/**
	 * Moves a part of the object to the given pixel (data point)
	 */
	public void dragPartTo(T object, P part, DataSpaceTransform transform, int x, int y, Vec data);

	/**
	 * Copies the values of src into dest
	 */
	public void copy(T src, T dest);

	/**
	 * @return a new object with the values of object
	 */
	public T copy(T object);

	/**
	 * @param bounds the data area, in pixels
	 * @param margin margin in pixels inside the bounds
	 * @param fixNow true to move the object into view if it is not
	 * @return true if the object is in view (or has been moved there)
	 */
	public boolean checkBounds(T object, DataSpaceTransform transform, Rectangle bounds, int margin, boolean fixNow);

	/**
	 * @return text shown when the object is out of view
	 */
	public String outsideBoundsString(T object);

}
