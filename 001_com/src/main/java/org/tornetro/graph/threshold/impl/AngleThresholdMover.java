/*
 * Shows an angle threshold as a ray from the data origin and lets the mouse turn it. The ray is
 * built in data space and converted to pixels for drawing, hit testing and the bounds check. A
 * drag or a fix writes a new angle from the atan2 of a data point, and selection uses the same hit
 * test as dragging part 0.
 */
package org.tornetro.graph.threshold.impl;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.overlay.movable.Mover;
import org.tornetro.graph.threshold.AngleThreshold;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Draws an {@link AngleThreshold} as a ray from the origin of the data at its
 * angle, and drags the angle (part 0).
 */
public class AngleThresholdMover implements Mover<AngleThreshold> {

	/**
	 * @return the ray of the threshold in pixels, from the origin to beyond
	 *         the data area
	 */
	private static Vec[] ray(AngleThreshold t, DataSpaceTransform transform, Rectangle bounds) {
		// Takes the largest data-space distance from the origin to any of the four corners; with
		// corners at (±3, ±4) that is 5, so the drawn ray reaches at least as far as every corner.
		double length = 0;
		for (Vec corner : new Vec[] { transform.pixelToData(bounds.getMinX(), bounds.getMinY()),
				transform.pixelToData(bounds.getMaxX(), bounds.getMinY()),
				transform.pixelToData(bounds.getMinX(), bounds.getMaxY()),
				transform.pixelToData(bounds.getMaxX(), bounds.getMaxY()) }) {
			length = Math.max(length, Math.hypot(corner.x(), corner.y()));
		}
		return ray(t, transform, length);
	}

	/**
	 * @return the ray of the threshold in pixels, from the origin to the
	 *         given length in data space
	 */
	private static Vec[] ray(AngleThreshold t, DataSpaceTransform transform, double length) {
		double angle = Math.toRadians(t.angleInDegrees().get());
		return new Vec[] { transform.dataToPixel(Vecs.xy(0, 0)),
				transform.dataToPixel(Vecs.xy(length * Math.cos(angle), length * Math.sin(angle))) };
	}

	@Override
	public void paint(AngleThreshold t, DataSpaceTransform transform, Graphics2D g, Rectangle bounds,
			boolean selected, boolean hovered) {
		Vec[] ray = ray(t, transform, bounds);
		MoverPainting.line(g, ray[0], ray[1], MoverPainting.LINE_PAINT, selected, hovered);
	}

	@Override
	public boolean clickWillSelect(AngleThreshold t, DataSpaceTransform transform, int x, int y, Vec data) {
		return pressWillStartDrag(t, transform, x, y, data) >= 0;
	}

	@Override
	public int pressWillStartDrag(AngleThreshold t, DataSpaceTransform transform, int x, int y, Vec data) {
		// Builds the ray to twice the pressed point's distance from the origin, so the tested
		// segment always extends past that point; a press on the far side of the origin misses.
		Vec[] ray = ray(t, transform, 2 * Math.hypot(data.x(), data.y()));
		return MoverPainting.near(x, y, ray[0], ray[1]) ? 0 : -1;
	}

	@Override
	public void dragPartTo(AngleThreshold t, int part, DataSpaceTransform transform, int x, int y, Vec data) {
		// atan2 gives angles from -180 to 180 degrees, so a point at (-1, -1) sets -135, not 225;
		// the part is ignored.
		t.angleInDegrees().set(Math.toDegrees(Math.atan2(data.y(), data.x())));
	}

	@Override
	public void copy(AngleThreshold src, AngleThreshold dest) {
		dest.angleInDegrees().set(src.angleInDegrees().get());
	}

	@Override
	public AngleThreshold copy(AngleThreshold t) {
		return new AngleThresholdDefault(t.name().get(), t.angleInDegrees().get());
	}

	@Override
	public boolean checkBounds(AngleThreshold t, DataSpaceTransform transform, Rectangle bounds, int margin,
			boolean fixNow) {
		Rectangle inner = new Rectangle(bounds.x + margin, bounds.y + margin, bounds.width - 2 * margin, bounds.height - 2 * margin);
		Vec[] ray = ray(t, transform, bounds);
		// The ray is in view when any part of it crosses the area shrunk by the margin on each
		// side.
		boolean in = new Line2D.Double(ray[0].x(), ray[0].y(), ray[1].x(), ray[1].y()).intersects(inner);
		if (in || !fixNow) {
			return in;
		}
		Vec centre = transform.pixelToData(inner.getCenterX(), inner.getCenterY());
		// Turns the ray towards the centre of the inner area, so it passes through the middle of
		// the view.
		t.angleInDegrees().set(Math.toDegrees(Math.atan2(centre.y(), centre.x())));
		return true;
	}

	@Override
	public String outsideBoundsString(AngleThreshold t) {
		return MoverPainting.OUTSIDE;
	}

}
