/*
 * Static drawing helpers for graph overlays: a translucent gloss over a rectangle, a two-column
 * key/value text block and its measured size, and default colours and dashed strokes picked by a
 * cycling index. It also has rules that move a rectangle, such as a tooltip box, to sit inside a
 * data area. dimensionFor and paintKeyValues use the same 20-pixel row spacing and the same number
 * format.
 */
package org.tornetro.graph.generic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Utilities for rendering data labels
 * 
 */
public class GraphPainterUtils {

	//Default colors and styles 
	private static final Color start = new Color(1, 1, 1, 0.37f);
	/**
	 * With start, forms the paintGloss gradient: white fading from 37% alpha at the top to fully
	 * transparent.
	 */
	private static final Color end = new Color(1, 1, 1, 0f);
	/**
	 * Pixels by which the middle of the gloss's lower edge is raised above the rectangle's bottom,
	 * and how far in from each side its curved corners reach.
	 */
	private static final int glossInset = 12;
	/**
	 * Shared by paintValue and widthOf so that measured and drawn numbers match: at least one
	 * integer digit and exactly three decimals, e.g. 3.14159 becomes "3.142".
	 */
	private static final NumberFormat format = new DecimalFormat("###0.000");
	/**
	 * A solid stroke, then three dash patterns with on/off lengths 3/3, 6/3 and 3/6, all 1 px
	 * wide, cycled by defaultStroke.
	 */
	private static final Stroke[] strokes = { new BasicStroke(1),
			new BasicStroke(1, BasicStroke.CAP_SQUARE,
					BasicStroke.JOIN_MITER, 10f, new float[] {3.0f, 3.0f}, 0f),
			new BasicStroke(1, BasicStroke.CAP_SQUARE,
					BasicStroke.JOIN_MITER, 10f, new float[] {6.0f, 3.0f}, 0f),
			new BasicStroke(1, BasicStroke.CAP_SQUARE,
					BasicStroke.JOIN_MITER, 10f, new float[] {3.0f, 6.0f}, 0f),};
	/**
	 * Palette cycled by defaultColor; the index wraps, so series beyond its length reuse colours
	 * from the start.
	 */
	private static final Color[] colors = {new Color(0, 0, 0xFF),
			new Color(0x00, 0xFF, 0x00), new Color(0xFF, 0, 0),
			new Color(0x00, 0x00, 0x08),
			new Color(0xF6, 0x00, 0x69), new Color(0xF6, 0x9E, 0x00),
			new Color(0x00, 0x11, 0x00), new Color(0x00, 0xF6, 0x7B),
			new Color(0x00, 0x57, 0xFF), new Color(0x57, 0x11, 0x11),
			new Color(0x23, 0x08, 0x72), new Color(0x00, 0x4F, 0x57),
			new Color(0xF6, 0x69, 0xF6), new Color(0x34, 0x83, 0x08),
			new Color(0x95, 0x69, 0x23), new Color(0xC1, 0x00, 0xFF),
			new Color(0xB8, 0x2B, 0x00), new Color(0xED, 0x00, 0x1A),
			new Color(0x2B, 0x23, 0x46), new Color(0x00, 0x08, 0x08),
			new Color(0x34, 0x00, 0x1A), new Color(0xAF, 0xFF, 0x00),
			new Color(0x9E, 0xFF, 0x72), new Color(0x11, 0x08, 0x00),
			new Color(0x57, 0x00, 0x00), new Color(0x11, 0xFF, 0xFF),
			new Color(0xFF, 0x69, 0x72), new Color(0x11, 0x60, 0x23),
			new Color(0xE4, 0x2B, 0xFF), new Color(0x46, 0xA7, 0xFF),
			new Color(0x08, 0x00, 0x00), new Color(0x11, 0xF6, 0x2B),};

	/**
	 * Paint a gloss highlight over a rectangle.
	 * 
	 * @param g2d
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public static void paintGloss(Graphics2D g2d, int x, int y, int width,
			int height) {

		// The outline is built at the origin and translated afterwards. It runs across the top,
		// down the right side to the bottom corner, curves in to a flat edge glossInset above the
		// bottom, curves back to the bottom-left corner and closes.
		Path2D.Double path = new Path2D.Double();
		path.moveTo(0, 0);
		path.lineTo(width, 0);
		path.lineTo(width, height);
		path.curveTo(width, height - glossInset, width - glossInset, height
				- glossInset, width - glossInset, height - glossInset);
		path.lineTo(glossInset, height - glossInset);
		path.curveTo(glossInset, height - glossInset, 0, height - glossInset, 0,
				height);
		path.closePath();

		path.transform(AffineTransform.getTranslateInstance(x, y));

		// The gradient spans the full height in the translated coordinates, so the gloss fades out
		// toward the bottom.
		g2d.setPaint(new GradientPaint(x, y, start,
				x, y + height, end));
		g2d.fill(path);

	}

	/**
	 * Paint title.
	 * 
	 * @param g2d
	 * @param title
	 * @param x
	 * @param y
	 */
	static void paintTitle(Graphics2D g2d, String title, int x, int y) {
		// Right-aligns the title so its text ends 8 px left of x, measured without the colon, so
		// the colon extends toward x. E.g. width 40 and x 100 draw at 52.
		int width = g2d.getFontMetrics().stringWidth(title);
		int offset = width + 8;
		int tx = x - offset;
		g2d.drawString(title + ":", tx, y);
	}

	/**
	 * Paint value.
	 * 
	 * @param g2d
	 * @param value
	 * @param x
	 * @param y
	 */
	static void paintValue(Graphics2D g2d, Object value, int x, int y) {
		// Values start 8 px right of x, mirroring paintTitle's gap; null is drawn as a dash.
		if (value == null) {
			g2d.drawString("-", x + 8, y);
		} else if (value instanceof Number) {
			Number num = (Number) value;
			String formatted = format.format(num);
			g2d.drawString(formatted, x + 8, y);
		} else {
			g2d.drawString("" + value, x + 8, y);
		}
	}

	/**
	 * Measures text formatted the way paintValue formats it, without the 8 px offset.
	 */
	static int widthOf(Graphics2D g2d, Object value) {
		if (value instanceof Number) {
			Number num = (Number) value;
			String formatted = format.format(num);
			return g2d.getFontMetrics().stringWidth(formatted);
		} else {
			return g2d.getFontMetrics().stringWidth("" + value);
		}
	}

	public static Dimension dimensionFor(Graphics2D g2d,
			Iterable<String> titles, Iterable<Object> values) {
		int y = 0;

		int maxKey = 0;
		for (String key : titles) {
			//Find width
			int width = g2d.getFontMetrics().stringWidth(key);
			if (width > maxKey) {
				maxKey = width;
			}
		}
		int maxValue = 0;
		for (Object v : values) {
			//Find width
			int width = widthOf(g2d, v);
			if (width > maxValue) {
				maxValue = width;
			}
			y++;
		}
		// Rows are counted from values only. Width is 50 plus the widest title plus the widest
		// value, and height is 10 plus 20 per value. E.g. titles up to 40 px, values up to 30 px
		// and three values give 120 x 70.
		return new Dimension(50 + maxKey + maxValue, 10 + y * 20);

	}

	/**
	 * Paint titles and their values as key/value text
	 * 
	 */
	public static void paintKeyValues(Graphics2D g2d,
			Iterable<String> titles, Iterable<Object> values) {

		//Find widest title
		int titleWidth = 0;
		// titles is iterated twice, here and when painting, so it must support repeated iteration.
		for (String key : titles) {
			//Find width
			int width = g2d.getFontMetrics().stringWidth(key);
			if (width > titleWidth) {
				titleWidth = width;
			}
		}

		// This is the shared column: titles end left of x and values begin right of it. The widest
		// title then starts 22 px from the left.
		int x = 30 + titleWidth;
		int y = 0;

		g2d.setColor(Color.white);
		Font f = g2d.getFont();
		g2d.setFont(f.deriveFont(Font.BOLD));
		for (String key : titles) {
			y += 20;
			paintTitle(g2d, key, x, y);
		}

		// Resetting y makes the n-th value share a baseline with the n-th title; the first row's
		// baseline is at 20.
		y = 0;

		g2d.setColor(Color.white);
		// Values use the original font, which stays set afterwards along with the white colour.
		g2d.setFont(f);
		for (Object v : values) {
			y += 20;
			paintValue(g2d, v, x, y);
		}

	}

	/**
	 * colorNumber must be non-negative; a negative remainder would index outside the array.
	 */
	public static final Color defaultColor(int colorNumber) {
		return colors[colorNumber % colors.length];
	}

	public static final Stroke defaultStroke(int colorNumber) {
		return strokes[colorNumber % strokes.length];
	}

	/**
	 * Clip a rectangle to within the data area
	 * 
	 * @param preclip
	 * @param dataArea
	 * @param s
	 * @return clipped rectangle
	 */
	public static Rectangle clipToData(Rectangle preclip, Rectangle dataArea,
			final int s) {
		int x = preclip.x;
		int y = preclip.y;
		int w = preclip.width;
		int h = preclip.height;
		// Bounds are compared with the data area's width and height only, so preclip is taken
		// relative to the area's origin. The rectangle is pulled left or up to keep an s-pixel gap
		// on the far side. E.g. width 200, x 180, w 40 and s 6 give x 154.
		if (x + w + s > dataArea.getWidth()) {
			x = (int) ((int) dataArea.getWidth() - w - s);
		}
		if (y + h + s > dataArea.getHeight()) {
			y = (int) ((int) dataArea.getHeight() - h - s);
		}
		// Applied after the far-side check, so a rectangle too large for the area keeps the near
		// margin and overflows the far side; the size never changes.
		if (x < s) {
			x = s;
		}
		if (y < s) {
			y = s;
		}
		return new Rectangle(x, y, w, h);
	}

	public static Rectangle clipToData(Rectangle preclip, Rectangle dataArea) {
		// Delegates to constrainToData, not the s-based overload, with a 6 px margin and a 32 px
		// gap when moved below.
		return constrainToData(preclip, dataArea, 6, true, 32);
	}

	/**
	 * Constrain a rectangle to within the data area
	 * 
	 * @param preclip
	 * @param dataArea
	 * @param margin
	 * @param keepAboveIfCannotFit
	 *            currently unused
	 * @param otherMargin
	 *            gap used when moving the rectangle below its position
	 * @return constrained rectangle
	 */
	public static Rectangle constrainToData(Rectangle preclip,
			Rectangle dataArea, final int margin, boolean keepAboveIfCannotFit,
			int otherMargin) {
		int x = preclip.x;
		int y = preclip.y;
		int w = preclip.width;
		int h = preclip.height;
		if (x + w + margin > dataArea.getWidth()) {
			x = (int) ((int) dataArea.getWidth() - w - margin);
		}
		if (x < margin) {
			x = margin;
		}
		// When the rectangle is too close to the top, it moves below its own height plus
		// otherMargin. E.g. y 2, h 50 and otherMargin 32 give 84.
		if (y < margin) {
			//Aim to put below
			y = y + h + otherMargin;
		}
		// Checked after the move down, so a lower position that overflows is pushed back up to end
		// margin above the bottom. Nothing then raises y again, so a box taller than the area can
		// end with y under margin or negative.
		if (y + h + margin > dataArea.getHeight()) {
			//If goes off data area, aim to put above
			y = (int) ((int) dataArea.getHeight() - h - margin);
		}

		return new Rectangle(x, y, w, h);
	}

}
