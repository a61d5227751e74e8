package org.tornetro.graph.generic.view;

import java.awt.Graphics2D;

/**
 * Paints the mark of one data point, around the origin of the graphics
 * (translated to the point first).
 * 
 * @param <T> type of the series id
 */
public interface PointStamp<T> {

	/**
	 * @param g2 graphics translated to the point
	 * @param id id of the series
	 * @param index index of the point in its series
	 */
	public void paint(Graphics2D g2, T id, int index);

}
