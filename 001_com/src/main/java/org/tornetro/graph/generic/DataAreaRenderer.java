package org.tornetro.graph.generic;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Map;

import org.tornetro.vector.Vec;

/**
 * Renders within a data area
 * 
 */
public interface DataAreaRenderer<T> {

	/**
	 * @param item
	 * @return true if this item should be rendered
	 */
	public boolean shouldRender(T item);

	/**
	 * Render the item
	 * 
	 * @param g2d
	 * @param dataArea
	 * @param bounds
	 * @param item
	 */
	public void render(Graphics2D g2d, Rectangle dataArea, Rectangle bounds,
			T item);

	/**
	 * @param g2d
	 * @param dataArea
	 * @param position
	 * @param v
	 * @return area for rendering v, or an empty rectangle if v is not at
	 *         position
	 */
	public Rectangle getBounds(Graphics2D g2d, Rectangle dataArea,
			Vec position, T v);

	/**
	 * @param item
	 * @return rendering of item into key/value pairs for display
	 */
	public Map<String, String> getRenderedData(T item);

}
