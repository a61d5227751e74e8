package org.tornetro.graph.overlay;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.tornetro.graph.GraphSettings;

/**
 * Something painted over a graph (a zoom box, a button, a tooltip, a
 * threshold), in pixels of the graph.
 */
public interface Overlay {

	/**
	 * @return priority; overlays of higher priority are painted later (on top)
	 */
	public int priority();

	/**
	 * @param g graphics of the graph
	 * @param bounds data area of the graph
	 */
	public void paint(Graphics2D g, Rectangle bounds);

	/**
	 * @param g graphics of the graph
	 * @param settings settings of the graph painted
	 */
	public void paint(Graphics2D g, GraphSettings settings);

	/**
	 * @return true if the overlay needs painting again (for example while it
	 *         fades)
	 */
	public boolean dirty();

	/**
	 * @return true if the overlay shows in exported graphs
	 */
	public boolean export();

}
