package org.tornetro.graph.threshold.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Look and hit distance shared by the threshold movers
 */
class MoverPainting {

	static final Paint LINE_PAINT = Color.black;
	static final Stroke LINE_STROKE = new BasicStroke(1f);
	static final Paint SELECTED_PAINT = Color.blue;
	static final Stroke SELECTED_STROKE = new BasicStroke(2f);
	static final Paint HANDLE_PAINT = new Color(100, 100, 100, 50);
	/**
	 * Wide, translucent and round-capped, drawn under the line when hovered.
	 */
	static final Stroke HANDLE_STROKE = new BasicStroke(9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	/**
	 * Dashed as 3 pixels on, 3 pixels off.
	 */
	static final Stroke BOUND_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
			new float[] { 3f, 3f }, 0f);
	static final Paint FILL_PAINT = new Color(100, 100, 255, 30);

	/** Distance in pixels within which the mouse is on a threshold */
	static final int RADIUS = 6;

	/** Text shown for a threshold out of view */
	static final String OUTSIDE = "Click to move threshold into view.";

	private MoverPainting() {
	}

	/**
	 * Draws a line of a threshold, with a handle under it when hovered
	 */
	static void line(Graphics2D g, Vec from, Vec to, Paint paint, boolean selected, boolean hovered) {
		// Antialiasing is left on in g after this returns.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Line2D.Double line = new Line2D.Double(from.x(), from.y(), to.x(), to.y());
		// The handle is drawn first, so the line is painted over it.
		if (hovered) {
			g.setPaint(HANDLE_PAINT);
			g.setStroke(HANDLE_STROKE);
			g.draw(line);
		}
		g.setPaint(selected ? SELECTED_PAINT : paint);
		g.setStroke(selected ? SELECTED_STROKE : LINE_STROKE);
		g.draw(line);
	}

	/**
	 * @return true if the pixel is within {@link #RADIUS} of the segment
	 */
	static boolean near(int x, int y, Vec from, Vec to) {
		// Inclusive: a pixel exactly RADIUS away still counts as near.
		return Vecs.distanceToSegmentRobust(from, to, Vecs.xy(x, y)) <= RADIUS;
	}

}
