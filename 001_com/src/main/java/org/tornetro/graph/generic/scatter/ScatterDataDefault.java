/*
 * Defines one series for a scatter graph and a set of point markers to draw it with. Each marker
 * is a PointStamp that draws a small shape in pixels around (0,0) and ignores its w and index
 * arguments. defaultStamp picks one of six filled markers by number. The static factories fix the
 * line, point and stroke choices and pass them to the constructor. The constructor stores its
 * inputs and walks the path once to compute the bounding rectangle and point count. Those two
 * values are snapshots taken at construction, while data() and pixels() go back to the stored
 * iterable each time.
 */
package org.tornetro.graph.generic.scatter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.generic.view.PointStamp;
import org.tornetro.vector.Vec;

/**
 * Default immutable implementation of ScatterData
 *
 */
public class ScatterDataDefault<T extends Comparable<T>> implements ScatterData<T>
{

	/**
	 * Default stroke
	 */
	public static final Stroke DEFAULT_STROKE = new BasicStroke();

	/**
	 * Stamp drawing a small diagonal cross
	 */
	public static final PointStamp<Object> DEFAULT_STAMP = new PointStamp<Object>()
	{
		// Half the length of each arm in pixels, so the cross spans -3..3 on both axes.
		final int size = 3;

		@Override
		public void paint(Graphics2D g, Object w, int index)
		{
			// The two diagonals run from (-3,-3) to (3,3) and from (3,-3) to (-3,3).
			g.drawLine(-size, -size, size, size);
			g.drawLine(size, -size, -size, size);
		}
	};

	public static final PointStamp<Object> PLUS_STAMP = new PointStamp<Object>()
	{
		final int size = 3;

		@Override
		public void paint(Graphics2D g, Object w, int index)
		{
			g.drawLine(-size, 0, size, 0);
			g.drawLine(0, -size, 0, size);
		}
	};

	public static final PointStamp<Object> FILLED_PLUS_STAMP = new PointStamp<Object>()
	{

		final int size = 3;

		@Override
		public void paint(Graphics2D g2, Object w, int index)
		{
			// Saves the caller's colour so it can be put back after the black centre lines and g
			// is left as it was found.
			Color c = g2.getColor();

			// Four lines offset by ±1 make a plus three pixels thick in the current colour. The
			// black lines at offset 0 are then drawn over its middle, leaving a black core with
			// coloured edges.
			g2.drawLine(-size, +1, size, +1);
			g2.drawLine(-size, -1, size, -1);
			g2.drawLine(+1, -size, +1, size);
			g2.drawLine(-1, -size, -1, size);

			g2.setColor(Color.black);
			g2.drawLine(-size, 0, size, 0);
			g2.drawLine(0, -size, 0, size);

			g2.setColor(c);
		}

	};

	public static final PointStamp<Object> BIG_PLUS_STAMP = new PointStamp<Object>()
	{
		// Arms of 8 pixels, so the plus spans 17 pixels in each direction.
		final int size = 8;

		@Override
		public void paint(Graphics2D g, Object w, int index)
		{
			g.drawLine(-size, 0, size, 0);
			g.drawLine(0, -size, 0, size);
		}
	};

	public static final PointStamp<Object> FILLED_BIG_PLUS_STAMP = new PointStamp<Object>()
	{

		final int size = 8;

		@Override
		public void paint(Graphics2D g2, Object w, int index)
		{
			Color c = g2.getColor();

			g2.drawLine(-size, +1, size, +1);
			g2.drawLine(-size, -1, size, -1);
			g2.drawLine(+1, -size, +1, size);
			g2.drawLine(-1, -size, -1, size);

			g2.setColor(Color.black);
			g2.drawLine(-size, 0, size, 0);
			g2.drawLine(0, -size, 0, size);

			g2.setColor(c);
		}

	};

	public static final PointStamp<Object> SQUARE_STAMP = new PointStamp<Object>()
	{
		// Half the width in pixels, so the square is drawn with width 2 * 2 = 4.
		final int half_size = 2;

		@Override
		public void paint(Graphics2D g, Object w, int index)
		{
			// drawRect with width 4 touches a 5x5 block of pixels, while fillRect with width 4
			// covers only 4x4. Using both in the same colour gives a solid 5x5 square.
			g.drawRect(-half_size, -half_size, 2 * half_size, 2 * half_size);
			g.fillRect(-half_size, -half_size, 2 * half_size, 2 * half_size);
		}
	};

	public static final PointStamp<Object> FILLED_SQUARE_STAMP = new PointStamp<Object>()
	{
		final int half_size = 3;

		@Override
		public void paint(Graphics2D g, Object w, int index)
		{
			Color c = g.getColor();
			// The fill comes first so that the black outline drawn next stays visible on top of
			// it.
			g.fillRect(-half_size, -half_size, 2 * half_size, 2 * half_size);
			g.setColor(Color.black);
			g.drawRect(-half_size, -half_size, 2 * half_size, 2 * half_size);
			g.setColor(c);
		}
	};

	public static final PointStamp<Object> HOLLOW_SQUARE_STAMP = new PointStamp<Object>()
	{
		final int half_size = 2;

		@Override
		public void paint(Graphics2D g, Object w, int index)
		{
			g.drawRect(-half_size, -half_size, 2 * half_size, 2 * half_size);
		}
	};

	public static final PointStamp<Object> HOLLOW_CIRCLE_STAMP = new PointStamp<Object>()
	{
		final int half_size = 3;

		@Override
		public void paint(Graphics2D g, Object w, int index)
		{
			// Paints a black disc, then a ring in the caller's colour, so the inside is black
			// rather than empty.
			Color c = g.getColor();
			g.setColor(Color.black);
			g.fillOval(-half_size, -half_size, 2 * half_size, 2 * half_size);
			g.setColor(c);
			g.drawOval(-half_size, -half_size, 2 * half_size, 2 * half_size);
		}
	};

	public static final PointStamp<Object> HOLLOW_WHITE_CIRCLE_STAMP = new PointStamp<Object>()
	{
		final int half_size = 3;

		@Override
		public void paint(Graphics2D g, Object w, int index)
		{
			Color c = g.getColor();
			// Same as the stamp above, but the disc is white.
			g.setColor(Color.white);
			g.fillOval(-half_size, -half_size, 2 * half_size, 2 * half_size);
			g.setColor(c);
			g.drawOval(-half_size, -half_size, 2 * half_size, 2 * half_size);
		}
	};

	public static final PointStamp<Object> HOLLOW_WHITE_SMALL_CIRCLE_STAMP = new PointStamp<Object>()
	{
		final int half_size = 2;

		@Override
		public void paint(Graphics2D g, Object w, int index)
		{
			Color c = g.getColor();
			g.setColor(Color.white);
			g.fillOval(-half_size, -half_size, 2 * half_size, 2 * half_size);
			g.setColor(c);
			g.drawOval(-half_size, -half_size, 2 * half_size, 2 * half_size);
		}
	};

	public static final PointStamp<Object> REALLY_HOLLOW_CIRCLE_STAMP = new PointStamp<Object>()
	{
		final int half_size = 3;

		@Override
		public void paint(Graphics2D g, Object w, int index)
		{
			g.setColor(g.getColor());
			// Draws only the ring in the current colour and leaves the inside unpainted.
			g.drawOval(-half_size, -half_size, 2 * half_size, 2 * half_size);
		}
	};

	public static final PointStamp<Object> FILLED_CIRCLE_STAMP = new PointStamp<Object>()
	{
		final int half_size = 3;

		@Override
		public void paint(Graphics2D g, Object w, int index)
		{
			Color c = g.getColor();
			g.fillOval(-half_size, -half_size, 2 * half_size, 2 * half_size);
			g.setColor(Color.black);
			g.drawOval(-half_size, -half_size, 2 * half_size, 2 * half_size);
			g.setColor(c);
		}
	};

	public static final PointStamp<Object> TRIANGLE_STAMP_UP = new PointStamp<Object>()
	{
		final int half_size = 3;

		@Override
		public void paint(Graphics2D g, Object w, int index)
		{
			// The vertices are (-3,-3), (0,3) and (3,-3), giving an apex at y=+3 and a base along
			// y=-3. Which way it points on screen depends on the y direction of g's transform.
			Polygon poly = new Polygon(new int[] { -half_size, 0, half_size }, new int[] { -half_size,
				half_size, -half_size }, 3);
			Color c = g.getColor();
			g.fill(poly);
			g.setColor(Color.black);
			g.draw(poly);
			g.setColor(c);
		}
	};

	public static final PointStamp<Object> TRIANGLE_STAMP_DOWN = new PointStamp<Object>()
	{
		final int half_size = 3;

		@Override
		public void paint(Graphics2D g, Object w, int index)
		{
			// Mirror of the triangle above, with the apex at (0,-3) and the base along y=+3.
			Polygon poly = new Polygon(new int[] { -half_size, 0, half_size }, new int[] { half_size,
				-half_size, half_size }, 3);
			Color c = g.getColor();
			g.fill(poly);
			g.setColor(Color.black);
			g.draw(poly);
			g.setColor(c);
		}
	};

	public static final PointStamp<Object> RHOMBUS_STAMP = new PointStamp<Object>()
	{
		final int half_size = 4;

		@Override
		public void paint(Graphics2D g, Object w, int index)
		{
			// A diamond with vertices at left, +y, right and -y, 8 pixels across.
			Polygon poly = new Polygon(new int[] { -half_size, 0, half_size, 0 }, new int[] {
				0, half_size, 0, -half_size }, 4);
			Color c = g.getColor();
			g.fill(poly);
			g.setColor(Color.black);
			g.draw(poly);
			g.setColor(c);
		}
	};

	public static final PointStamp<Object> PENTAGRAM_STAMP = new PointStamp<Object>()
	{
		final int half_size = 4;

		@Override
		public void paint(Graphics2D g, Object w, int index)
		{
			int n = 5;

			Path2D.Float path = new Path2D.Float();
			// Runs i from 0 to n inclusive, so the last vertex lands back on the first and closes
			// the outline.
			for (int i = 0; i <= n; i++)
			{
				// Each step turns 4π/5 (144°), so the vertices skip one point of a pentagon:
				// i=0→0°, 1→144°, 2→288°, 3→432°, 4→576°, 5→720°, which is the start again. The
				// result is a five-pointed star. Path2D's default non-zero winding rule also fills
				// the inner pentagon.
				double angle = ((double) i) * 2 * Math.PI * 2.0 / ((double) n);
				if (i == 0)
					path.moveTo((float) (half_size * Math.cos(angle)), (float) (half_size * Math.sin(angle)));
				else
					path.lineTo((float) (half_size * Math.cos(angle)), (float) (half_size * Math.sin(angle)));
			}
			Color c = g.getColor();
			g.fill(path);
			g.setColor(Color.black);
			g.draw(path);
			g.setColor(c);
		}
	};

	/**
	 * Cycles through six markers by i % 6. For example, i=7 gives 1, the filled square.
	 */
	public static PointStamp<Object> defaultStamp(int i)
	{
		switch (i % 6)
		{
		case 0:
			return FILLED_CIRCLE_STAMP;
		case 1:
			return FILLED_SQUARE_STAMP;
		case 2:
			return RHOMBUS_STAMP;
		case 3:
			return TRIANGLE_STAMP_UP;
		case 4:
			return TRIANGLE_STAMP_DOWN;
		case 5:
			return PENTAGRAM_STAMP;
		}
		// Reached only for negative i, because Java's % keeps the sign (for example, -1 % 6 is -1)
		// and no case matches.
		return null;
	}

	public static <T extends Comparable<T>> ScatterData<T> pointsAndLine(T id, Iterable<Vec> data, Color color)
	{
		// Shows both lines and points, marked with the cross stamp.
		return new ScatterDataDefault<T>(id, data, color, DEFAULT_STROKE, true, DEFAULT_STAMP, true);
	}

	public static <T extends Comparable<T>> ScatterData<T> line(T id, Iterable<Vec> data, Color color)
	{
		// Lines only. The cross stamp is stored, but showPoints is false, and increasingX defaults
		// to false.
		return new ScatterDataDefault<T>(id, data, color, DEFAULT_STROKE, true, DEFAULT_STAMP, false);
	}

	public static <T extends Comparable<T>> ScatterData<T> line(T id, Iterable<Vec> data, Color color,
		boolean increaseX)
	{
		return new ScatterDataDefault<T>(id, data, color, DEFAULT_STROKE, true, DEFAULT_STAMP, false,
			increaseX);
	}

	/**
	 * Gets line ScatterData, ensuring it has stroke
	 * 
	 * @param id
	 * @param data
	 * @param color
	 * @param stroke
	 * @return
	 */
	public static <T extends Comparable<T>> ScatterData<T> line(T id, Iterable<Vec> data, Color color,
		Stroke stroke)
	{
		return new ScatterDataDefault<T>(id, data, color, stroke, true, DEFAULT_STAMP, false);
	}

	/**
	 * Gets line ScatterData, ensuring it has a stroke and increasingX setting
	 * 
	 * @param id
	 * @param data
	 * @param color
	 * @param stroke
	 * @param increaseX
	 *            true to notify that x increases sequentially
	 * @return
	 */
	public static <T extends Comparable<T>> ScatterData<T> line(T id, Iterable<Vec> data, Color color,
		Stroke stroke, boolean increaseX)
	{
		return new ScatterDataDefault<T>(id, data, color, stroke, true, DEFAULT_STAMP, false, increaseX);
	}

	/**
	 * Gets point ScatterData
	 * 
	 * @param id
	 * @param data
	 * @param color
	 * @return
	 */
	public static <T extends Comparable<T>> ScatterData<T> points(T id, Iterable<Vec> data, Color color)
	{
		return new ScatterDataDefault<T>(id, data, color, DEFAULT_STROKE, false, DEFAULT_STAMP, true);
	}

	public static <T extends Comparable<T>> ScatterData<T> points(T id, Iterable<Vec> data, Color color,
		PointStamp<? super T> stamp)
	{
		// Points only, with the caller's stamp and the default stroke.
		return new ScatterDataDefault<T>(id, data, color, DEFAULT_STROKE, false, stamp, true);
	}

	private final Color color;

	private final PointStamp<? super T> stamp;

	private final Stroke stroke;

	private final boolean points;

	private final boolean lines;

	private final Iterable<Vec> path;

	/**
	 * Computed once in the constructor from the path as it was then.
	 */
	private final Rectangle2D bounds;

	/**
	 * Number of vectors the constructor counted while walking the path.
	 */
	private final int size;

	private final T index;

	/**
	 * True to indicate that x is increasing in sequence.
	 */
	private final boolean increasingX;

	/**
	 * Constructs data for scatter graph from the supplied path
	 * 
	 * @param path
	 *            data points to draw from
	 * @param color
	 */
	public ScatterDataDefault(T id, Iterable<Vec> path, Color color, Stroke stroke, boolean showLines,
		PointStamp<? super T> stamp, boolean showPoints)
	{
		// Delegates with increasingX set to false.
		this(id, path, color, stroke, showLines, stamp, showPoints, false);
	}

	/**
	 * Constructs data for scatter graph from the supplied path, with the given increasingX setting
	 * 
	 * @param path
	 *            data points to draw from
	 * @param color
	 * @param increasingX
	 *            true if X is known to be increase in sequence.
	 */
	public ScatterDataDefault(T id, Iterable<Vec> path, Color color, Stroke stroke, boolean showLines,
		PointStamp<? super T> stamp, boolean showPoints, boolean increasingX)
	{
		super();

		this.index = id;

		this.color = color;
		this.stroke = stroke;
		this.points = showPoints;
		this.lines = showLines;
		this.stamp = stamp;

		this.increasingX = increasingX;

		this.path = path;

		// Starts with the widest possible bounds. With an empty path these values stay as they
		// are, so the rectangle is at (+∞,+∞) with width and height of -∞ - +∞ = -∞, and size is
		// 0.
		double minX = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;

		int i = 0;
		// This pass consumes one iteration of the path. data() and pixels() iterate it again
		// later, so the iterable must support more than one pass.
		for (Vec v : path)
		{
			i++;
			double x = v.x();
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			double y = v.y();
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		// Example: for the points (1,5), (4,2) and (3,9) this gives x=1, y=2, width 3, height 7. A
		// single point gives width and height 0.
		this.bounds = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
		this.size = i;
	}

	@Override
	public Rectangle2D bounds()
	{
		return bounds;
	}

	@Override
	public boolean showLines()
	{
		return lines;
	}

	@Override
	public boolean showPoints()
	{
		return points;
	}

	@Override
	public Stroke stroke()
	{
		return stroke;
	}

	@Override
	public Color color()
	{
		return color;
	}

	@Override
	public Iterable<Vec> data()
	{
		return path;
	}

	@Override
	public int size()
	{
		return size;
	}

	@Override
	public T id()
	{
		return index;
	}

	@Override
	public PointStamp<? super T> stamp()
	{
		return stamp;
	}

	@Override
	public Iterable<Vec> pixels(final DataSpaceTransform trans)
	{
		// Nothing is converted up front. Each call to iterator() starts a new pass over data()
		// through a DataSpaceIterator built with trans.
		return new Iterable<Vec>()
		{
			@Override
			public Iterator<Vec> iterator()
			{
				return new DataSpaceIterator(data().iterator(), trans);
			}
		};
	}

	@Override
	public boolean xStrictlyIncreasing()
	{
		// Returns the constructor flag as given. The data itself is never checked against it.
		return increasingX;
	}

}
