package org.tornetro.graph.view;

import java.awt.Color;

import org.tornetro.graph.generic.GraphPainterUtils;

/**
 * Hands out the default series colours in turn, starting again after the
 * last one.
 */
public class Colors {

	/**
	 * Starts at 0, so each new Colors hands out the same sequence from its start.
	 */
	private int next;

	/**
	 * @return the next colour
	 */
	public Color next() {
		// The counter only grows; starting again after the last colour is left to defaultColor.
		return GraphPainterUtils.defaultColor(next++);
	}

}
