package org.tornetro.graph.axis;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.tornetro.graph.generic.axis.Axis;

/**
 * Paints an axis of a graph, with the graphics translated so that the plot
 * area starts at the origin. Dimension 0 is the x axis, drawn along the bottom
 * of the plot; dimension 1 the y axis, drawn along its left side.
 */
public class AxisPainter {

	/** Gap in pixels between tick, label and title */
	private static final int GAP = 2;

	private AxisPainter() {
	}

	/**
	 * @param fm metrics of the font used
	 * @return distance in pixels from the bottom of the plot to the baseline
	 *         of the x axis title (below the major ticks and their labels)
	 */
	public static int baseline(FontMetrics fm) {
		// The 6 matches the default major tick length; this ignores the styled tickSize. For
		// example, with height 12 and ascent 9: 6 + 2 + 12 + 2 + 9 = 31 pixels below the plot.
		return 6 + GAP + fm.getHeight() + GAP + fm.getAscent();
	}

	/**
	 * Paints what lies under the data: the gridlines at the major ticks.
	 */
	public static void paintUnderlayer(Graphics2D g, Rectangle2D plot, Axis axis, AxisStyler style) {
		// Gridlines need both the axis and its gridlines to be visible.
		if (!style.visible().get() || !style.gridlines.visible().get()) {
			return;
		}
		Color oldColor = g.getColor();
		Stroke oldStroke = g.getStroke();
		g.setColor(style.gridlines.color().get());
		g.setStroke(style.gridlines.stroke().get());
		for (double tick : axis.getMajorTicks()) {
			double a = axis.dataToAxis(tick);
			// Ticks outside the plotted range get no gridline. Unlike tick marks, no tolerance is
			// allowed at the ends.
			if (a < 0 || a > 1) {
				continue;
			}
			if (axis.getDimension() == 0) {
				double x = plot.getMinX() + plot.getWidth() * a;
				g.draw(new Line2D.Double(x, plot.getMinY(), x, plot.getMaxY()));
			} else {
				// Pixel y grows downward, so axis fraction 0 lies at the bottom edge (maxY).
				double y = plot.getMaxY() - plot.getHeight() * a;
				g.draw(new Line2D.Double(plot.getMinX(), y, plot.getMaxX(), y));
			}
		}
		// Colour and stroke are restored so later painting is unaffected.
		g.setColor(oldColor);
		g.setStroke(oldStroke);
	}

	/**
	 * Paints the axis line, its ticks and their labels, and the axis title in
	 * the insets around the plot.
	 */
	public static void paintLineAndTitle(Graphics2D g, Rectangle2D plot, Axis axis, AxisStyler style, Insets insets) {
		if (!style.visible().get()) {
			return;
		}
		Color oldColor = g.getColor();
		Font oldFont = g.getFont();
		g.setColor(Color.black);
		boolean x = axis.getDimension() == 0;
		if (x) {
			// The x axis line runs along the bottom edge and the y axis along the left edge.
			g.draw(new Line2D.Double(plot.getMinX(), plot.getMaxY(), plot.getMaxX(), plot.getMaxY()));
		} else {
			g.draw(new Line2D.Double(plot.getMinX(), plot.getMinY(), plot.getMinX(), plot.getMaxY()));
		}
		// Minor ticks are painted first, so the major ticks and their labels lie over them.
		paintTicks(g, plot, axis, style.minorTickStyle().get(), axis.getMinorTicks());
		paintTicks(g, plot, axis, style.majorTickStyle().get(), axis.getMajorTicks());

		// The title uses the font the graphics had on entry, not the label font that paintTicks
		// set.
		g.setFont(oldFont);
		String title = style.axisTitle().get();
		// A null or empty title draws nothing.
		if (title != null && !title.isEmpty()) {
			FontMetrics fm = g.getFontMetrics();
			int width = fm.stringWidth(title);
			if (x) {
				// The title is centred under the plot. For example, centre 200 and width 60 start
				// it at x 170.
				g.drawString(title, (float) (plot.getCenterX() - width / 2.0),
						(float) (plot.getMaxY() + baseline(fm)));
			} else {
				AffineTransform old = g.getTransform();
				// After rotating -90°, the text runs upward from the origin. Adding half the width
				// centres it vertically, and the ascent offset keeps the glyphs inside the left
				// inset.
				g.translate(plot.getMinX() - insets.left + fm.getAscent(), plot.getCenterY() + width / 2.0);
				g.rotate(-Math.PI / 2);
				g.drawString(title, 0, 0);
				g.setTransform(old);
			}
		}
		g.setColor(oldColor);
		g.setFont(oldFont);
	}

	private static void paintTicks(Graphics2D g, Rectangle2D plot, Axis axis, AxisTickStyler styler, Iterable<Double> ticks) {
		boolean x = axis.getDimension() == 0;
		int size = styler.tickSize().get();
		g.setFont(styler.labelFont().get());
		FontMetrics fm = g.getFontMetrics();
		for (double tick : ticks) {
			double a = axis.dataToAxis(tick);
			// The 1e-9 tolerance keeps ticks at the range ends that round just outside 0..1.
			if (a < -1e-9 || a > 1 + 1e-9) {
				continue;
			}
			if (x) {
				double px = plot.getMinX() + plot.getWidth() * a;
				if (styler.ticksVisible().get()) {
					g.draw(new Line2D.Double(px, plot.getMaxY(), px, plot.getMaxY() + size));
				}
				if (styler.labelVisible().get()) {
					String label = styler.labelFor(tick);
					// Labels are centred on the tick, with their top GAP pixels below the tick's
					// end.
					g.drawString(label, (float) (px - fm.stringWidth(label) / 2.0),
							(float) (plot.getMaxY() + size + GAP + fm.getAscent()));
				}
			} else {
				double py = plot.getMaxY() - plot.getHeight() * a;
				if (styler.ticksVisible().get()) {
					g.draw(new Line2D.Double(plot.getMinX() - size, py, plot.getMinX(), py));
				}
				if (styler.labelVisible().get()) {
					String label = styler.labelFor(tick);
					// Labels are right-aligned so they end GAP pixels left of the tick. Adding
					// half the ascent roughly centres them on it.
					g.drawString(label, (float) (plot.getMinX() - size - GAP - fm.stringWidth(label)),
							(float) (py + fm.getAscent() / 2.0));
				}
			}
		}
	}

}
