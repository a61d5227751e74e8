/*
 * Shows a horizontal threshold as a line at its level between its two ends and lets the mouse drag
 * the level or either end. It can also shade the span between the ends across the whole data area.
 * Each call converts the ends to pixels afresh. The press test picks the part, dragPartTo writes
 * only that part's prop, and clicks select through the same test.
 */
package org.tornetro.graph.threshold.impl;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.overlay.movable.Mover;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Draws an {@link HThreshold} as a horizontal line at its level from x1 to
 * x2, and drags its level (part 0) or its ends (parts 1 and 2).
 */
public class HThresholdMover implements Mover<HThreshold> {

	/** Part: the level */
	static final int LEVEL = 0;
	/** Part: the end x1 */
	static final int X1 = 1;
	/** Part: the end x2 */
	static final int X2 = 2;

	/**
	 * Changes both painting and hit testing of the ends: with it an end is a full-height vertical
	 * line, without it just a point.
	 */
	private final boolean showBounds;

	/**
	 * @param showBounds true to draw the ends as vertical lines across the
	 *            data area, where they can be dragged
	 */
	public HThresholdMover(boolean showBounds) {
		this.showBounds = showBounds;
	}

	/**
	 * @return paint of the threshold line when not selected
	 */
	protected Paint paintFor(HThreshold t) {
		// Subclasses can override this to colour each threshold; the unselected end lines use it
		// too.
		return MoverPainting.LINE_PAINT;
	}

	@Override
	public void paint(HThreshold t, DataSpaceTransform transform, Graphics2D g, Rectangle bounds, boolean selected,
			boolean hovered) {
		Vec p1 = transform.dataToPixel(Vecs.xy(t.x1().get(), t.y().get()));
		Vec p2 = transform.dataToPixel(Vecs.xy(t.x2().get(), t.y().get()));
		if (showBounds) {
			g.setPaint(MoverPainting.FILL_PAINT);
			// The width is the pixel distance between the ends in either order, so the shading
			// still works when x2 lies left of x1.
			g.fill(new Rectangle((int) Math.min(p1.x(), p2.x()), bounds.y, (int) Math.abs(p2.x() - p1.x()), bounds.height));
			g.setStroke(MoverPainting.BOUND_STROKE);
			g.setPaint(selected ? MoverPainting.SELECTED_PAINT : paintFor(t));
			g.drawLine(p1.u(), bounds.y, p1.u(), bounds.y + bounds.height);
			g.drawLine(p2.u(), bounds.y, p2.u(), bounds.y + bounds.height);
		}
		MoverPainting.line(g, p1, p2, paintFor(t), selected, hovered);
	}

	@Override
	public boolean clickWillSelect(HThreshold t, DataSpaceTransform transform, int x, int y, Vec data) {
		return pressWillStartDrag(t, transform, x, y, data) >= 0;
	}

	@Override
	public int pressWillStartDrag(HThreshold t, DataSpaceTransform transform, int x, int y, Vec data) {
		Vec p1 = transform.dataToPixel(Vecs.xy(t.x1().get(), t.y().get()));
		Vec p2 = transform.dataToPixel(Vecs.xy(t.x2().get(), t.y().get()));
		// Ends are tested before the level, so a press near an end grabs that end even though it
		// also lies on the line; x1 wins over x2 when the two coincide.
		if (showBounds ? Math.abs(x - p1.x()) <= MoverPainting.RADIUS : Vecs.distance(p1, Vecs.xy(x, y)) <= MoverPainting.RADIUS) {
			return X1;
		}
		if (showBounds ? Math.abs(x - p2.x()) <= MoverPainting.RADIUS : Vecs.distance(p2, Vecs.xy(x, y)) <= MoverPainting.RADIUS) {
			return X2;
		}
		if (MoverPainting.near(x, y, p1, p2)) {
			return LEVEL;
		}
		return -1;
	}

	@Override
	public void dragPartTo(HThreshold t, int part, DataSpaceTransform transform, int x, int y, Vec data) {
		switch (part) {
		case X1:
			t.x1().set(data.x());
			break;
		case X2:
			t.x2().set(data.x());
			break;
		default:
			// Covers LEVEL and any other part number. The ends may be dragged past each other,
			// which leaves x1 greater than x2.
			t.y().set(data.y());
		}
	}

	@Override
	public void copy(HThreshold src, HThreshold dest) {
		dest.x1().set(src.x1().get());
		dest.x2().set(src.x2().get());
		dest.y().set(src.y().get());
	}

	@Override
	public HThreshold copy(HThreshold t) {
		return new HThresholdDefault(t.name().get(), t.x1().get(), t.x2().get(), t.y().get());
	}

	@Override
	public boolean checkBounds(HThreshold t, DataSpaceTransform transform, Rectangle bounds, int margin, boolean fixNow) {
		Rectangle inner = new Rectangle(bounds.x + margin, bounds.y + margin, bounds.width - 2 * margin, bounds.height - 2 * margin);
		Vec p1 = transform.dataToPixel(Vecs.xy(t.minX().get(), t.y().get()));
		Vec p2 = transform.dataToPixel(Vecs.xy(t.maxX().get(), t.y().get()));
		boolean levelIn = p1.y() >= inner.getMinY() && p1.y() <= inner.getMaxY();
		// True when the pixel span from minX to maxX overlaps the inner area horizontally, even if
		// only in part.
		boolean rangeIn = p2.x() >= inner.getMinX() && p1.x() <= inner.getMaxX();
		if (levelIn && rangeIn) {
			return true;
		}
		if (!fixNow) {
			return false;
		}
		Vec centre = transform.pixelToData(inner.getCenterX(), inner.getCenterY());
		if (!levelIn) {
			t.y().set(centre.y());
		}
		if (!rangeIn) {
			// Shifts both ends by the same amount, which keeps the width and centres the range: x1
			// = 10 and x2 = 20 with a centre at 50 give a shift of 35 and ends at 45 and 55.
			double shift = centre.x() - (t.x1().get() + t.x2().get()) / 2;
			t.x1().set(t.x1().get() + shift);
			t.x2().set(t.x2().get() + shift);
		}
		return true;
	}

	@Override
	public String outsideBoundsString(HThreshold t) {
		return MoverPainting.OUTSIDE;
	}

}
