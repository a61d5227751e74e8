/*
 * Represents one plotted series: a set of points plus the color, stroke, marker stamp and two
 * flags that choose whether connecting lines, markers or both are shown. The static PointStamp
 * constants paint small markers in coordinates relative to the marker's center at the origin, and
 * defaultStamp cycles through six of them by series number. The factory methods fix the flags and
 * stamp for common cases and delegate to the constructor. The constructor walks the data once to
 * count the points and find their bounding rectangle, and caches both. The data itself is kept by
 * reference and iterated again by data() and pixels().
 */
package org.tornetro.graph.scatter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.view.PointStamp;
import org.tornetro.vector.Vec;

public class ScatterDataDefault implements ScatterData {

	/**
	 * A BasicStroke built with no arguments is a solid line of width 1.
	 */
	public static final Stroke DEFAULT_STROKE = new BasicStroke();
	
	/**
	 * Draws an X from its two diagonals, each spanning -3 to 3 on both axes.
	 */
	public static final PointStamp DEFAULT_STAMP = new PointStamp() {
		final int size = 3;
		
		@Override
		public void paint(Graphics2D g2, Integer id, int index) {
			g2.drawLine(-size, -size, size, size);
			g2.drawLine(size, -size, -size, size);
		}
	};
	
	public static final PointStamp PLUS_STAMP = new PointStamp() {
		final int size = 3;
		
		@Override
		public void paint(Graphics2D g2, Integer id, int index) {
			g2.drawLine(-size, 0, size, 0);
			g2.drawLine(0, -size, 0, size);
		}
	};
	
	/**
	 * Draws the plus at offsets -1 and +1 in the current color first, so the black center lines
	 * drawn afterwards appear bordered by the series color.
	 */
	public static final PointStamp FILLED_PLUS_STAMP = new PointStamp() {
		final int size = 3;
		
		@Override
		public void paint(Graphics2D g2, Integer id, int index) {
			Color col = g2.getColor();
			g2.drawLine(-size, 1, size, 1);
			g2.drawLine(-size, -1, size, -1);
			g2.drawLine(1, -size, 1, size);
			g2.drawLine(-1, -size, -1, size);
			
			g2.setColor(Color.black);
			g2.drawLine(-size, 0, size, 0);
			g2.drawLine(0, -size, 0, size);
			
			// Restores the caller's color so later drawing with the same Graphics2D is unaffected
			// by the black used above.
			g2.setColor(col);
		}
	};
	
	public static final PointStamp BIG_PLUS_STAMP = new PointStamp() {
		final int size = 8;
		
		@Override
		public void paint(Graphics2D g2, Integer id, int index) {
			g2.drawLine(-size, 0, size, 0);
			g2.drawLine(0, -size, 0, size);
		}
	};
	
	public static final PointStamp FILLED_BIG_PLUS_STAMP = new PointStamp() {
		final int size = 8;
		
		@Override
		public void paint(Graphics2D g2, Integer id, int index) {
			Color col = g2.getColor();
			g2.drawLine(-size, 1, size, 1);
			g2.drawLine(-size, -1, size, -1);
			g2.drawLine(1, -size, 1, size);
			g2.drawLine(-1, -size, -1, size);
			
			g2.setColor(Color.black);
			g2.drawLine(-size, 0, size, 0);
			g2.drawLine(0, -size, 0, size);
			
			g2.setColor(col);
		}
	};
	
	/**
	 * Both calls use the current color. drawRect covers one more pixel than fillRect on the right
	 * and bottom, so the combined mark spans -2 to 2, which is 5 by 5 pixels.
	 */
	public static final PointStamp SQUARE_STAMP = new PointStamp() {
		final int half_size = 2;
		
		@Override
		public void paint(Graphics2D g2, Integer id, int index) {
			g2.drawRect(-half_size, -half_size, 2*half_size, 2*half_size);
			g2.fillRect(-half_size, -half_size, 2*half_size, 2*half_size);
		}
	};
	
	/**
	 * Fills first and then outlines in black, so the outline lies on top of the fill.
	 */
	public static final PointStamp FILLED_SQUARE_STAMP = new PointStamp() {
		final int half_size = 3;
		
		@Override
		public void paint(Graphics2D g2, Integer id, int index) {
			Color col = g2.getColor();
			g2.fillRect(-half_size, -half_size, 2*half_size, 2*half_size);
			g2.setColor(Color.black);
			g2.drawRect(-half_size, -half_size, 2*half_size, 2*half_size);
			g2.setColor(col);
		}
	};
	
	public static final PointStamp HOLLOW_SQUARE_STAMP = new PointStamp() {
		final int half_size = 2;
		
		@Override
		public void paint(Graphics2D g2, Integer id, int index) {
			g2.drawRect(-half_size, -half_size, 2*half_size, 2*half_size);
		}
	};
	
	/** Draws a black disc outlined in the current color */
	public static final PointStamp HOLLOW_CIRCLE_STAMP = new PointStamp() {
		final int half_size = 3;
		
		@Override
		public void paint(Graphics2D g2, Integer id, int index) {
			Color col = g2.getColor();
			
			// The black fill goes first and the outline in the saved color goes second, so the
			// colored ring is not covered.
			g2.setColor(Color.black);
			g2.fillOval(-half_size, -half_size, 2*half_size, 2*half_size);
			g2.setColor(col);
			g2.drawOval(-half_size, -half_size, 2*half_size, 2*half_size);
		}
	};
	
	/** Draws a disc in the current color with a black outline */
	public static final PointStamp FILLED_CIRCLE_STAMP = new PointStamp() {
		final int half_size = 3;
		
		@Override
		public void paint(Graphics2D g2, Integer id, int index) {
			
			Color col = g2.getColor();
			g2.fillOval(-half_size, -half_size, 2*half_size, 2*half_size);
			g2.setColor(Color.black);
			g2.drawOval(-half_size, -half_size, 2*half_size, 2*half_size);
			g2.setColor(col);
		}
	};
	
	/**
	 * The vertices are (-3,-3), (0,3) and (3,-3): a base at y=-3 and an apex on the positive y
	 * side.
	 */
	public static final PointStamp TRIANGLE_STAMP_UP = new PointStamp() {
		final int half_size = 3;
		
		@Override
		public void paint(Graphics2D g2, Integer id, int index) {
			Polygon p = new Polygon(
					new int[] {-half_size, 0, half_size},
					new int[] {-half_size, half_size, -half_size},
					3);
			Color col = g2.getColor();
			g2.fill(p);
			g2.setColor(Color.black);
			g2.draw(p);
			g2.setColor(col);
		}
	};
	
	/**
	 * The same triangle as TRIANGLE_STAMP_UP mirrored in y: the base is at y=3 and the apex is at
	 * (0,-3).
	 */
	public static final PointStamp TRIANGLE_STAMP_DOWN = new PointStamp() {
		final int half_size = 3;
		
		@Override
		public void paint(Graphics2D g2, Integer id, int index) {
			Polygon p = new Polygon(
					new int[] {-half_size, 0, half_size},
					new int[] {half_size, -half_size, half_size},
					3);
			Color col = g2.getColor();
			g2.fill(p);
			g2.setColor(Color.black);
			g2.draw(p);
			g2.setColor(col);
		}
	};
	
	/**
	 * The four vertices lie 4 pixels from the center along each axis.
	 */
	public static final PointStamp RHOMBUS_STAMP = new PointStamp() {
		final int half_size = 4;
		
		@Override
		public void paint(Graphics2D g2, Integer id, int index) {
			Polygon p = new Polygon(
					new int[] {-half_size, 0, half_size, 0},
					new int[] {0, half_size, 0, -half_size},
					4);
			Color col = g2.getColor();
			g2.fill(p);
			g2.setColor(Color.black);
			g2.draw(p);
			g2.setColor(col);
		}
	};
	
	public static final PointStamp PENTAGRAM_STAMP = new PointStamp() {
		final int half_size = 4;
		
		@Override
		public void paint(Graphics2D g2, Integer id, int index) {

			// Each step advances two fifths of a turn, tracing a five-pointed star
			Path2D.Float p = new Path2D.Float();
			for (int i = 0; i <= 5; i++) {
				// For i=0 to 5 the angle is 0°, 144°, 288°, 432° (72°), 576° (216°) and 720°, so
				// the last point lands back on the first and closes the star.
				double th = 4.0 * Math.PI / 5.0 * i;
				if (i == 0) {
					p.moveTo((float) (half_size * Math.cos(th)), (float) (half_size * Math.sin(th)));
				} else {
					p.lineTo((float) (half_size * Math.cos(th)), (float) (half_size * Math.sin(th)));
				}
			}
			
			Color col = g2.getColor();
			// Path2D.Float uses the non-zero winding rule by default, so the inner pentagon of the
			// self-crossing path is filled as well as the points.
			g2.fill(p);
			g2.setColor(Color.black);
			g2.draw(p);
			g2.setColor(col);
		}
	};
	
	/**
	 * For example, n=7 gives 7%6=1 and returns FILLED_SQUARE_STAMP. Java's % keeps the sign of n,
	 * so a negative n that isn't a multiple of 6 matches no case and returns null.
	 */
	public static PointStamp defaultStamp(int n) {
		switch (n%6) {
		case 0: return FILLED_CIRCLE_STAMP;
		case 1: return FILLED_SQUARE_STAMP;
		case 2: return RHOMBUS_STAMP;
		case 3: return TRIANGLE_STAMP_UP;
		case 4: return TRIANGLE_STAMP_DOWN;
		case 5: return PENTAGRAM_STAMP;
		}
		return null;
	}
	
	/**
	 * Both flags are true, so lines are drawn along with the X marker.
	 */
	public static ScatterData pointsAndLine(Integer id, Iterable<Vec> data,
			Color color) {
		return new ScatterDataDefault(id, data, color, DEFAULT_STROKE, true, DEFAULT_STAMP, true);
	}
	
	/**
	 * DEFAULT_STAMP is still passed, but points is false, so showPoints() reports that markers are
	 * off.
	 */
	public static ScatterData line(Integer id, Iterable<Vec> data,
			Color color) {
		return new ScatterDataDefault(id, data, color, DEFAULT_STROKE, true, DEFAULT_STAMP, false);
	}
	
	public static ScatterData line(Integer id, Iterable<Vec> data,
			Color color, Stroke stroke) {
		return new ScatterDataDefault(id, data, color, stroke, true, DEFAULT_STAMP, false);
	}
	
	/**
	 * lines is false, so only markers are shown, using DEFAULT_STROKE for any stroke a renderer
	 * applies.
	 */
	public static ScatterData points(Integer id, Iterable<Vec> data,
			Color color) {
		return new ScatterDataDefault(id, data, color, DEFAULT_STROKE, false, DEFAULT_STAMP, true);
	}
	
	public static ScatterData points(Integer id, Iterable<Vec> data,
			Color color, PointStamp stamp) {
		return new ScatterDataDefault(id, data, color, DEFAULT_STROKE, false, stamp, true);
	}
	
	/** Entire bounds of data */
	private final Rectangle2D bounds;

	/** True if line is to be drawn */
	private final boolean lines;

	/** True if point markers are to be drawn */
	private final boolean points;

	/** Stroke for line for this data */
	private final Stroke stroke;

	/** Color for this data */
	private final Color color;

	/** Data to draw */
	private final Iterable<Vec> path;

	/** Stamp to draw for each point */
	private final PointStamp stamp;

	/** Number of points on path */
	private final int size;

	/** Id of this data */
	private final Integer index;
	
	/**
	 * data is iterated here and again by data() and pixels(), so it must yield the same points on
	 * each new iterator. The cached size and bounds are not recomputed if later passes differ.
	 */
	public ScatterDataDefault(
			Integer id,
			Iterable<Vec> data,
			Color color,
			Stroke stroke,
			boolean lines,
			PointStamp stamp,
			boolean points) {
		this.index = id;
		this.color = color;
		this.stroke = stroke;
		this.points = points;
		this.lines = lines;
		this.stamp = stamp;
		this.path = data;
		
		// The infinite starting values let the first point set all four extremes.
		double bot_x = Double.POSITIVE_INFINITY;
		double top_x = Double.NEGATIVE_INFINITY;
		double bot_y = Double.POSITIVE_INFINITY;
		double top_y = Double.NEGATIVE_INFINITY;
		int size = 0;
		// For points (1,2) and (4,0), x runs from 1 to 4 and y from 0 to 2, which gives the
		// rectangle (1, 0, 3, 2).
		for (Vec v : data) {
			size++;
			bot_x = Math.min(bot_x, v.x());
			top_x = Math.max(top_x, v.x());
			bot_y = Math.min(bot_y, v.y());
			top_y = Math.max(top_y, v.y());
		}
		
		// With no points there are no bounds, so null is stored. With one point the
		// width and height are zero.
		this.bounds = size == 0 ? null : new Rectangle2D.Double(bot_x, bot_y, top_x - bot_x, top_y - bot_y);
		this.size = size;
		
	}

	@Override
	public Rectangle2D bounds() {
		return this.bounds;
	}

	@Override
	public boolean showLines() {
		return this.lines;
	}
	
	@Override
	public boolean showPoints() {
		return this.points;
	}
	
	@Override
	public Stroke stroke() {
		return this.stroke;
	}
	
	@Override
	public Color color() {
		return this.color;
	}
 
	@Override
	public Iterable<Vec> data() {
		return path;
	}
	
	@Override
	public int size() {
		return size;
	}
	
	@Override
	public Integer id() {
		return index;
	}
	
	@Override
	public PointStamp stamp() {
		return stamp;
	}

	/**
	 * Each call to iterator() starts a fresh pass over data() wrapped in a DataSpaceIterator with
	 * the captured transform, so the returned Iterable can be traversed repeatedly.
	 */
	@Override
	public Iterable<Vec> pixels(final DataSpaceTransform transform) {
		return new Iterable<Vec>() {
			@Override
			public Iterator<Vec> iterator() {
				return new DataSpaceIterator(data().iterator(), transform);
			}
		};
	}
	
}
