/*
 * Paints a radius threshold as an ellipse about the pixel position of the data origin, shading
 * inside or outside it, and drags the radius. ellipse() is shared by painting, hit testing and the
 * bounds check, so all three use the same shape. There is only one part, 0, and dragPartTo ignores
 * the part it is given.
 */
package org.tornetro.graph.threshold.impl;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.overlay.movable.Mover;
import org.tornetro.graph.threshold.RadiusThreshold;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Draws a {@link RadiusThreshold} as the circle of its radius about the origin
 * of the data (an ellipse in pixels), with the side below or above it shaded,
 * and drags the radius (part 0).
 */
public class RadiusThresholdMover implements Mover<RadiusThreshold> {

	private final boolean upperThreshold;

	/**
	 * @param upperThreshold true if the radius is an upper limit (the outside
	 *            is shaded), false for a lower limit (the inside is shaded)
	 */
	public RadiusThresholdMover(boolean upperThreshold) {
		this.upperThreshold = upperThreshold;
	}

	private static Ellipse2D ellipse(RadiusThreshold t, DataSpaceTransform transform) {
		double r = t.radius().get();
		Vec centre = transform.dataToPixel(Vecs.xy(0, 0));
		// The x and y pixel radii are worked out separately because the scale may differ per axis.
		// With the origin at (200, 300) and r = 2, data (2, 0) at x 260 gives rx 60, and (0, 2) at
		// y 260 gives ry 40.
		double rx = Math.abs(transform.dataToPixel(Vecs.xy(r, 0)).x() - centre.x());
		double ry = Math.abs(transform.dataToPixel(Vecs.xy(0, r)).y() - centre.y());
		return new Ellipse2D.Double(centre.x() - rx, centre.y() - ry, 2 * rx, 2 * ry);
	}

	@Override
	public void paint(RadiusThreshold t, DataSpaceTransform transform, Graphics2D g, Rectangle bounds,
			boolean selected, boolean hovered) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Ellipse2D e = ellipse(t, transform);
		// An upper limit shades bounds minus the ellipse; a lower limit shades the ellipse itself,
		// not clipped to bounds here.
		Area shaded = new Area(upperThreshold ? bounds : e);
		if (upperThreshold) {
			shaded.subtract(new Area(e));
		}
		g.setPaint(MoverPainting.FILL_PAINT);
		g.fill(shaded);
		if (hovered) {
			g.setPaint(MoverPainting.HANDLE_PAINT);
			g.setStroke(MoverPainting.HANDLE_STROKE);
			g.draw(e);
		}
		g.setPaint(selected ? MoverPainting.SELECTED_PAINT : MoverPainting.LINE_PAINT);
		g.setStroke(selected ? MoverPainting.SELECTED_STROKE : MoverPainting.LINE_STROKE);
		g.draw(e);
	}

	@Override
	public boolean clickWillSelect(RadiusThreshold t, DataSpaceTransform transform, int x, int y, Vec data) {
		return pressWillStartDrag(t, transform, x, y, data) >= 0;
	}

	@Override
	public int pressWillStartDrag(RadiusThreshold t, DataSpaceTransform transform, int x, int y, Vec data) {
		Ellipse2D e = ellipse(t, transform);
		double rx = e.getWidth() / 2;
		double ry = e.getHeight() / 2;
		// A zero radius collapses the ellipse, so the press is measured against its centre point,
		// which also avoids dividing by zero below.
		if (rx <= 0 || ry <= 0) {
			return Vecs.distance(Vecs.xy(e.getCenterX(), e.getCenterY()), Vecs.xy(x, y)) <= MoverPainting.RADIUS ? 0 : -1;
		}
		// Distance from the ellipse along the ray from its centre, in pixels
		double dx = x - e.getCenterX();
		double dy = y - e.getCenterY();
		// scale is 1 on the outline. With rx = ry = 50 and the pointer at dx 55, dy 0, scale is
		// 1.1 and the distance is 55 * (1 - 1/1.1) = 5, within RADIUS. At the centre scale is 0
		// and the result is -1.
		double scale = Math.hypot(dx / rx, dy / ry);
		double distance = Math.hypot(dx, dy) * Math.abs(1 - 1 / scale);
		return scale > 0 && distance <= MoverPainting.RADIUS ? 0 : -1;
	}

	@Override
	public void dragPartTo(RadiusThreshold t, int part, DataSpaceTransform transform, int x, int y, Vec data) {
		// The radius becomes the pointer's distance from the data origin in data units; (3, 4)
		// gives 5.
		t.radius().set(Math.hypot(data.x(), data.y()));
	}

	@Override
	public void copy(RadiusThreshold src, RadiusThreshold dest) {
		dest.radius().set(src.radius().get());
	}

	@Override
	public RadiusThreshold copy(RadiusThreshold t) {
		return new RadiusThresholdDefault(t.name().get(), t.radius().get());
	}

	@Override
	public boolean checkBounds(RadiusThreshold t, DataSpaceTransform transform, Rectangle bounds, int margin,
			boolean fixNow) {
		// The bounds shrunk by margin on every side.
		Rectangle inner = new Rectangle(bounds.x + margin, bounds.y + margin, bounds.width - 2 * margin, bounds.height - 2 * margin);
		Ellipse2D e = ellipse(t, transform);
		// In view only when the outline crosses the inner rectangle: an ellipse wholly outside it,
		// or wholly enclosing it, counts as out.
		boolean in = e.intersects(inner) && !e.contains(inner);
		if (in || !fixNow) {
			return in;
		}
		// Sets the radius so the circle passes through the data point under the inner centre, then
		// returns true without checking again.
		Vec centre = transform.pixelToData(inner.getCenterX(), inner.getCenterY());
		t.radius().set(Math.hypot(centre.x(), centre.y()));
		return true;
	}

	@Override
	public String outsideBoundsString(RadiusThreshold t) {
		return MoverPainting.OUTSIDE;
	}

}
