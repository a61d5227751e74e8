package org.tornetro.graph;

import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Renders an object to a given graphics area
 * 
 * @param <T>
 */
public interface Renderer<T> {

	/**
	 * Get the boundaries for a given object
	 * 
	 * @param g
	 * @param value
	 * @return boundaries
	 */
	public Dimension getBounds(Graphics2D g, T value);

	/**
	 * Render the given object
	 * 
	 * @param g
	 * @param dimensions
	 * @param value
	 */
	public void paint(Graphics2D g, Dimension dimensions, T value);

	/**
	 * @param value
	 * @return true if the value is non-null and should be rendered
	 */
	public boolean shouldRender(T value);

}
