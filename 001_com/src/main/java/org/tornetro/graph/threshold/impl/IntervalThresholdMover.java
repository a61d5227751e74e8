/*
 * Paints an interval threshold as a shaded band between two lines along one axis, lets the user
 * drag either end, and can move the band back into view. Each method turns data values into pixels
 * through pixel(), which reads the x coordinate for axis 0 and the y coordinate otherwise.
 * pressWillStartDrag returns the part that dragPartTo later sets: 0 for val1, 1 for val2, or -1
 * when neither end is within MoverPainting.RADIUS. val1 is tested first, so it wins when both ends
 * are in reach.
 */
package org.tornetro.graph.threshold.impl;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.overlay.movable.Mover;
import org.tornetro.graph.threshold.IntervalThreshold;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Draws an {@link IntervalThreshold} as a band across the data area between
 * two lines (vertical for axis 0, horizontal for axis 1), and drags its ends
 * val1 (part 0) and val2 (part 1).
 */
public class IntervalThresholdMover implements Mover<IntervalThreshold> {

	/**
	 * @return pixel position of a value along the axis of the threshold
	 */
	private static double pixel(IntervalThreshold t, DataSpaceTransform transform, double value) {
		// Both coordinates get the value so that one transform call serves either axis; the unused
		// coordinate is ignored.
		Vec p = transform.dataToPixel(Vecs.xy(value, value));
		return t.axis().get() == 0 ? p.x() : p.y();
	}

	/**
	 * End points of a line across the whole bounds at pixel p: vertical from top to bottom for
	 * axis 0, horizontal from left to right otherwise.
	 */
	private static Vec[] line(IntervalThreshold t, Rectangle bounds, double p) {
		if (t.axis().get() == 0) {
			return new Vec[] { Vecs.xy(p, bounds.getMinY()), Vecs.xy(p, bounds.getMaxY()) };
		}
		return new Vec[] { Vecs.xy(bounds.getMinX(), p), Vecs.xy(bounds.getMaxX(), p) };
	}

	@Override
	public void paint(IntervalThreshold t, DataSpaceTransform transform, Graphics2D g, Rectangle bounds,
			boolean selected, boolean hovered) {
		double min = pixel(t, transform, t.val1().get());
		double max = pixel(t, transform, t.val2().get());
		g.setPaint(MoverPainting.FILL_PAINT);
		if (t.axis().get() == 0) {
			// Math.min and Math.abs keep the band's size positive when val1 lies past val2 or the
			// pixel axis runs backwards; ends at pixels 80 and 30 fill from 30 with size 50.
			g.fill(new Rectangle2D.Double(Math.min(min, max), bounds.getMinY(), Math.abs(max - min), bounds.getHeight()));
		} else {
			g.fill(new Rectangle2D.Double(bounds.getMinX(), Math.min(min, max), bounds.getWidth(), Math.abs(max - min)));
		}
		Vec[] a = line(t, bounds, min);
		Vec[] b = line(t, bounds, max);
		MoverPainting.line(g, a[0], a[1], MoverPainting.LINE_PAINT, selected, hovered);
		MoverPainting.line(g, b[0], b[1], MoverPainting.LINE_PAINT, selected, hovered);
	}

	@Override
	public boolean clickWillSelect(IntervalThreshold t, DataSpaceTransform transform, int x, int y, Vec data) {
		// Only a press near one of the two ends selects; a click inside the band does not.
		return pressWillStartDrag(t, transform, x, y, data) >= 0;
	}

	@Override
	public int pressWillStartDrag(IntervalThreshold t, DataSpaceTransform transform, int x, int y, Vec data) {
		// Only the coordinate along the axis counts: for axis 0 with val1 at pixel 100, any x from
		// 94 to 106 returns 0, whatever y is.
		int p = t.axis().get() == 0 ? x : y;
		if (Math.abs(pixel(t, transform, t.val1().get()) - p) <= MoverPainting.RADIUS) {
			return 0;
		}
		if (Math.abs(pixel(t, transform, t.val2().get()) - p) <= MoverPainting.RADIUS) {
			return 1;
		}
		return -1;
	}

	@Override
	public void dragPartTo(IntervalThreshold t, int part, DataSpaceTransform transform, int x, int y, Vec data) {
		// The pointer's data value along the axis becomes the end directly, so the ends may cross;
		// any part other than 0 sets val2.
		double v = t.axis().get() == 0 ? data.x() : data.y();
		if (part == 0) {
			t.val1().set(v);
		} else {
			t.val2().set(v);
		}
	}

	@Override
	public void copy(IntervalThreshold src, IntervalThreshold dest) {
		dest.val1().set(src.val1().get());
		dest.val2().set(src.val2().get());
	}

	@Override
	public IntervalThreshold copy(IntervalThreshold t) {
		return new IntervalThresholdDefault(t.name().get(), t.val1().get(), t.val2().get(), t.axis().get());
	}

	@Override
	public boolean checkBounds(IntervalThreshold t, DataSpaceTransform transform, Rectangle bounds, int margin,
			boolean fixNow) {
		double min = pixel(t, transform, t.minVal().get());
		double max = pixel(t, transform, t.maxVal().get());
		double low = t.axis().get() == 0 ? bounds.getMinX() + margin : bounds.getMinY() + margin;
		double high = t.axis().get() == 0 ? bounds.getMaxX() - margin : bounds.getMaxY() - margin;
		// In view when the pixel span overlaps [low, high] at all; with low 10 and high 490, ends
		// at -50 and 20 count as in.
		boolean in = Math.max(min, max) >= low && Math.min(min, max) <= high;
		if (in || !fixNow) {
			return in;
		}
		// Shifts both ends by the same amount, keeping the width, so that their midpoint lands on
		// the data value under the centre of bounds: centre 5 with ends 0 and 2 gives shift 4, so
		// the ends become 4 and 6.
		Vec centre = transform.pixelToData(bounds.getCenterX(), bounds.getCenterY());
		double c = t.axis().get() == 0 ? centre.x() : centre.y();
		double shift = c - (t.val1().get() + t.val2().get()) / 2;
		t.val1().set(t.val1().get() + shift);
		t.val2().set(t.val2().get() + shift);
		return true;
	}

	@Override
	public String outsideBoundsString(IntervalThreshold t) {
		return MoverPainting.OUTSIDE;
	}

}
