/*
 * Shows a coordinate threshold as a line spanning the data area at its value and lets the mouse
 * move that value. The line's pixel position comes from converting the value on its axis. Hit
 * testing checks only the distance across the line, and clicks go through the same test, so a
 * threshold flagged with DO_NOT_EDIT can be neither dragged nor selected by a click.
 */
package org.tornetro.graph.threshold.impl;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.overlay.movable.Mover;
import org.tornetro.graph.threshold.CoordinateThreshold;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Draws a {@link CoordinateThreshold} as a line across the data area (vertical
 * for axis 0, horizontal for axis 1) and drags its value (part 0).
 */
public class CoordinateThresholdMover implements Mover<CoordinateThreshold> {

	/**
	 * Meta-data key to flag a threshold as one that should not be moved
	 */
	public static final String DO_NOT_EDIT = CoordinateThresholdMover.class.getCanonicalName() + ".DO_NOT_EDIT";

	private final boolean showName;

	/**
	 * @param showName true to write the name of the threshold by its line
	 */
	public CoordinateThresholdMover(boolean showName) {
		this.showName = showName;
	}

	/**
	 * @return the two ends of the line of the threshold, in pixels
	 */
	private static Vec[] ends(CoordinateThreshold t, DataSpaceTransform transform, Rectangle bounds) {
		double v = t.value().get();
		if (t.axis().get() == 0) {
			// The other coordinate is 0 only to form a point; only the pixel x is kept, and the
			// line runs from the top to the bottom of the bounds.
			int x = transform.dataToPixel(Vecs.xy(v, 0)).u();
			return new Vec[] { Vecs.xy(x, bounds.getMinY()), Vecs.xy(x, bounds.getMaxY()) };
		}
		int y = transform.dataToPixel(Vecs.xy(0, v)).v();
		return new Vec[] { Vecs.xy(bounds.getMinX(), y), Vecs.xy(bounds.getMaxX(), y) };
	}

	@Override
	public void paint(CoordinateThreshold t, DataSpaceTransform transform, Graphics2D g, Rectangle bounds,
			boolean selected, boolean hovered) {
		Vec[] ends = ends(t, transform, bounds);
		MoverPainting.line(g, ends[0], ends[1], MoverPainting.LINE_PAINT, selected, hovered);
		if (showName) {
			// Writes the name 3 pixels right of the line's top end and one font ascent lower, so
			// the text sits inside the top edge.
			g.drawString(t.name().get(), ends[0].u() + 3, ends[0].v() + g.getFontMetrics().getAscent());
		}
	}

	@Override
	public boolean clickWillSelect(CoordinateThreshold t, DataSpaceTransform transform, int x, int y, Vec data) {
		return pressWillStartDrag(t, transform, x, y, data) >= 0;
	}

	@Override
	public int pressWillStartDrag(CoordinateThreshold t, DataSpaceTransform transform, int x, int y, Vec data) {
		if (t.features().hasMetadata(DO_NOT_EDIT)) {
			return -1;
		}
		double v = t.value().get();
		if (t.axis().get() == 0) {
			// Only the horizontal distance matters, so a press at any height within
			// MoverPainting.RADIUS pixels of the line hits; axis 1 uses the vertical distance
			// instead.
			return Math.abs(transform.dataToPixel(Vecs.xy(v, 0)).x() - x) <= MoverPainting.RADIUS ? 0 : -1;
		}
		return Math.abs(transform.dataToPixel(Vecs.xy(0, v)).y() - y) <= MoverPainting.RADIUS ? 0 : -1;
	}

	@Override
	public void dragPartTo(CoordinateThreshold t, int part, DataSpaceTransform transform, int x, int y, Vec data) {
		// Ignores the part, since 0 is the only one, and takes the data coordinate on the
		// threshold's axis.
		t.value().set(t.axis().get() == 0 ? data.x() : data.y());
	}

	@Override
	public void copy(CoordinateThreshold src, CoordinateThreshold dest) {
		// Copies only the value; unlike the one-argument copy, this leaves the name, axis and
		// minimum of dest as they were.
		dest.value().set(src.value().get());
	}

	@Override
	public CoordinateThreshold copy(CoordinateThreshold t) {
		return new CoordinateThresholdDefault(t.name().get(), t.axis().get(), t.minimum().get(), t.value().get());
	}

	@Override
	public boolean checkBounds(CoordinateThreshold t, DataSpaceTransform transform, Rectangle bounds, int margin,
			boolean fixNow) {
		// Both coordinates get the value so that one conversion serves either axis; only the
		// coordinate on the threshold's axis is then tested against the bounds less the margin.
		Vec p = transform.dataToPixel(Vecs.xy(t.value().get(), t.value().get()));
		boolean in = t.axis().get() == 0 ? p.x() >= bounds.getMinX() + margin && p.x() <= bounds.getMaxX() - margin
				: p.y() >= bounds.getMinY() + margin && p.y() <= bounds.getMaxY() - margin;
		if (in || !fixNow) {
			return in;
		}
		Vec centre = transform.pixelToData(bounds.getCenterX(), bounds.getCenterY());
		// Moves the value to the data coordinate of the centre of the bounds.
		t.value().set(t.axis().get() == 0 ? centre.x() : centre.y());
		return true;
	}

	@Override
	public String outsideBoundsString(CoordinateThreshold t) {
		return MoverPainting.OUTSIDE;
	}

}
