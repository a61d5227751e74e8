package org.tornetro.graph.scatter;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

import org.tornetro.collection.CCollection;
import org.tornetro.concurrency.TaskThrottle;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.generic.axis.Axis;
import org.tornetro.graph.axis.AxisPainter;
import org.tornetro.graph.axis.AxisStyler;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

/**
 * Helper class used for rendering scatter plots <b>in the thread which calls the render method</b>.
 */
public class ScatterGraphPainter {

	/**
	 * Painting goes into buffer and is then copied whole into img, which is the image handed out.
	 */
	private BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	private BufferedImage buffer = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	
	/**
	 * Translucent grey used for series left out of the current selection.
	 */
	private static final Color NULL_COLOR = new Color(155, 155, 155, 75);
	
	/**
	 * @param g Graphics2D instance to render into
	 * @param s settings for current rendered set
	 * @param d data to render
	 * @param progress progress variable to increment as portions are displayed
	 */
	public static void paint(Graphics2D g, GraphSettings s, List<ScatterData> d,
			Prop<Double> progress) {
		
		// Progress runs from 0 during painting and is set to -1 once painting is done.
		if (progress != null) progress.set(0d);
		
		Insets insets = s.insets();
		
		// "Hard code" simple check for visible x axis + display enabled
		//   - ensures label doesn't overlap x axis
		FontMetrics fm = g.getFontMetrics();
		int baseline = AxisPainter.baseline(fm);
		// The bottom inset grows to at least baseline plus max descent so the x axis title fits
		// below the plot.
		if (s.xStyle().get().visible().get() && !s.xStyle().get().axisTitle().get().isEmpty())
		{
			int axisHeight = baseline + fm.getMaxDescent();
			if (insets.bottom < axisHeight)
			{
				insets.bottom = axisHeight;
			}
		}
		
		boolean isNullData = isDataEmpty(d); 
		
		int w = s.width().get();
		int h = s.height().get();
		
		Axis xAxis = s.xAxis().get();
		Axis yAxis = s.yAxis().get();
		
		// Reduce roughness
		if (s.quality().get()) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		
		AffineTransform at = g.getTransform();
		g.setBackground(s.background().get());
		g.clearRect(0, 0, w, h);
		// With zoom on or no data, the stored zoomed limits are used, so an empty plot still gets
		// axes.
		if (s.zoomed().get() || isNullData) {
			xAxis.setLimits(xAxis.zoomedMin().get(), xAxis.zoomedMax().get(), false);
			yAxis.setLimits(yAxis.zoomedMin().get(), yAxis.zoomedMax().get(), false);
		} else {
			// Applying default limits
			double minX = 0d, rangeX = 0, minY = 0, rangeY = 0;
			
			// If autoscaling is needed, iterate through data sets, collecting maximum and minimum values
			if (xAxis.autoscale().get() || yAxis.autoscale().get()) {
				// Min starts at +infinity and max at -infinity so the first data set replaces
				// both.
				minX = minY = Double.POSITIVE_INFINITY;
				rangeX = rangeY = Double.NEGATIVE_INFINITY;
				for (ScatterData dataSet : d) {
					if (dataSet.bounds() == null) continue;
					minX = Math.min(dataSet.bounds().getMinX(), minX);
					rangeX = Math.max(dataSet.bounds().getMaxX(), rangeX);
					minY = Math.min(dataSet.bounds().getMinY(), minY);
					rangeY = Math.max(dataSet.bounds().getMaxY(), rangeY);
				}
			}

			// Apply default x limits where necessary
			if (xAxis.autoscale().get()) {
				xAxis.setLimits(minX, rangeX, true);
			} else {
				xAxis.setLimits(xAxis.defaultMin().get(), xAxis.defaultMax().get(), false);
			}
			// Apply default y limits where necessary
			if (yAxis.autoscale().get()) {
				yAxis.setLimits(minY, rangeY, true);
			} else {
				yAxis.setLimits(yAxis.defaultMin().get(), yAxis.defaultMax().get(), false);
			}
		}
		// Plot area defined by:
		// - w,h width and height of image
		// - insets pushing in points from the edges
		
		Rectangle2D.Double plotArea = new Rectangle2D.Double(0f, 0f, 
				(double)w - (double)(insets.left + insets.right), 
				(double)h - (double)(insets.top + insets.bottom));
		//x,y,w,h

		// constraint area is the same, unadjusted for limits
		// used for clipping
		Rectangle2D.Double clipArea = new Rectangle2D.Double(0f, 0f,
				(double)w - (double)(insets.left + insets.right),
				(double)h - (double)(insets.top + insets.bottom));
		
		// Later drawing is in plot coordinates with the origin at the inner top-left corner. The
		// original transform is restored at the end.
		g.transform(AffineTransform.getTranslateInstance( insets.left,  insets.top));
		
		
		// Clear plot area
		g.setColor(Color.white);
		g.fill(plotArea);
		
		// Paint underlayers
		AxisPainter.paintUnderlayer(g, plotArea, xAxis, s.xStyle().get());
		AxisPainter.paintUnderlayer(g, plotArea, yAxis, s.yStyle().get());

		// Apply clip
		Shape oldClip = g.getClip();
		// Series are clipped to the plot area. Axis lines and titles are drawn after the clip is
		// restored, so they can reach into the insets.
		g.clip(clipArea);
		// Draw graph lines
		
		if (isNullData) {
			int textWidth = g.getFontMetrics().stringWidth(s.nullData().get());
			g.setColor(Color.black);
			g.drawString(s.nullData().get(), w / 2 - (textWidth / 2), h / 2 - g.getFontMetrics().getHeight());
		} else {
			// Each series adds 1 / d.size() in the one pass that draws it, so 4 series add 0.25
			// each.
			double increment = (double) 1 / ((double) d.size());
			
			// Unselected series are drawn first in grey, then selected series on top so highlights
			// are not covered.
			drawData(g, s, d, plotArea, xAxis, yAxis, false, increment, progress);
			
			drawData(g, s, d, plotArea, xAxis, yAxis, true, increment, progress);
			
		}
		
		// Restore clip
		g.setClip(oldClip);
		
		// Paint line and title
		AxisPainter.paintLineAndTitle(g, plotArea, xAxis, s.xStyle().get(), insets);
		AxisPainter.paintLineAndTitle(g, plotArea, yAxis, s.yStyle().get(), insets);
		
		g.setTransform(at);
		
		if (progress != null) progress.set(-1d);
	}
	
	/**
	 * Paints the data into an internal buffer sized by the given GraphSettings
	 * @param s settings for the rendered set
	 * @param d data to paint
	 * @param progress progress variable to increment as portions are displayed
	 * @return the painted image, or null if there is no data
	 */
	public BufferedImage paint(GraphSettings s, List<ScatterData> d, Prop<Double> progress) {
		// Returns before touching the buffers when there is nothing to draw.
		if (isDataEmpty(d)) return null;
		int w = s.width().get();
		int h = s.height().get();
		
		// Both images are reallocated together whenever the size changes. The initial 1x1 images
		// force this on first use unless the size is 1 by 1.
		if ((buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) && w > 0 && h > 0) {
			buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		}
		
		Graphics2D g = buffer.createGraphics();
		paint (g, s, d, progress);
		
		img.getGraphics().drawImage(buffer, 0, 0, null);
		
		// Return the created image
		return img;
	}
	
	/**
	 * @param d data list
	 * @return true if the dataset is empty
	 */
	public static boolean isDataEmpty(List<ScatterData> d)
	{
		// Empty means null, no series, or every series of size zero.
		if (d == null) return true;
		if (d.size() == 0) return true;
		for (ScatterData sd : d) {
			if (sd.size() != 0) return false;
		}
		return true;
	}

    /**
     * Iterates through an Iterable of ScatterData objects, painting them into a graphics context
     *  
     * @param g Graphics2D instance to render into
     * @param s graph settings
     * @param dataSets data sets to paint
     * @param plotArea area to paint into
     * @param x x axis
     * @param y y axis
     * @param onTop true to paint only selected data sets, false to paint only unselected ones
     * @param increment amount to add to progress per painted data set
     * @param progress progress variable, may be null
     */
	private static void drawData(Graphics2D g, GraphSettings s, Iterable<ScatterData> dataSets, Rectangle2D plotArea, 
			Axis x, Axis y, boolean onTop, double increment,
			Prop<Double> progress) {
		TaskThrottle throttle = new TaskThrottle();
		for (ScatterData data : dataSets) {
			if (data == null) continue;
			// Check if highlighting needed
			Integer id = data.id();
			// Series with a negative id are never dimmed. With no selection, every series counts
			// as selected.
			if (id >= 0 && s.selection().get() != null && !s.selection().get().contains(id)) {
				if (onTop) continue;
				g.setColor(NULL_COLOR);
			} else {
				if (!onTop) continue;
				g.setColor(data.color());
			}
			
			if (progress != null) {
				progress.set(progress.get() + increment);
			}
			
			throttle.throttle();
			// Set stroke
			g.setStroke(data.stroke());

			paintSeries(g, plotArea, s, data);
		}
	}
	
	public static void paintSeries(Graphics2D g, Rectangle2D plotArea, GraphSettings s, ScatterData data) {
		paintSeries(g, plotArea, s.xAxis().get(), s.yAxis().get(), data);
	}
	
	/**
	 * Convenience method to paint series to a graphics context
	 * @param g
	 * @param plotArea
	 * @param x
	 * @param y
	 * @param data
	 */
	public static void paintSeries(Graphics2D g, Rectangle2D plotArea, Axis x, Axis y, ScatterData data) {
		// Paint lines
		if (data.showLines()) {
			// Pure stroke control applies only to the line path and is reset so point stamps draw
			// with the default hint.
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g.draw(ScatterGraphPainter.seriesToShape(plotArea, x, y, data, (float) -plotArea.getWidth(), 
					(float) plotArea.getWidth() * 2, (float) -plotArea.getHeight(), (float) plotArea.getHeight() * 2));
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
		}
		
		// Paint points 
		if (data.showPoints()) {
			int count = 0;
			for (Vec vec : data.data()) {
				// The transform is saved and restored per point, so each stamp draws around its
				// own origin at a truncated int pixel.
				AffineTransform at = (AffineTransform) g.getTransform().clone();
				g.translate(
						(int)(plotArea.getWidth() * x.dataToAxis(vec.x())),
						(int)(plotArea.getHeight() - plotArea.getHeight() * y.dataToAxis(vec.y())));
				// count gives each stamp the index of its point within the series.
				data.stamp().paint(g, data.id(), count++);
				g.setTransform(at);
			}
		}
	}
	
	/**
	 * Generate a lightweight shape which just implements getPathIterator which
	 * iterates through the points of the given series. This avoids allocating many extraneous
	 * Shape objects for long sequences
	 * 
	 * @param viewPort
	 * @param x
	 * @param y
	 * @param series
	 * @param xOffset
	 * @param xScale
	 * @param yOffset
	 * @param yScale
	 * @return shape based on the series
	 */
	public static Shape seriesToShape(final Rectangle2D viewPort,
			final Axis x, final Axis y,
			final ScatterData series,
			final float xOffset, final float xScale,
			final float yOffset, final float yScale) {
		// Only getPathIterator and the bounds methods do work. contains and intersects always
		// return false, so this shape serves only for drawing.
		return new Shape() {
			@Override
			public boolean contains(double x, double y) {
				return false;
			}

			@Override
			public boolean contains(Point2D p) {
				return false;
			}

			@Override
			public boolean intersects(double x, double y, double w, double h) {
				return false;
			}

			@Override
			public boolean intersects(Rectangle2D r) {
				return false;
			}

			@Override
			public boolean contains(double x, double y, double w, double h) {
				return false;
			}

			@Override
			public boolean contains(Rectangle2D r) {
				return false;
			}

			@Override
			public PathIterator getPathIterator(final AffineTransform at) {
				return new PathIterator() {
					
					/*
					 * Iterates through points in the series
					 */
					Iterator<Vec> points = series.data().iterator();
					
					/*
					 * Current point
					 */
					private Vec next = points.hasNext() ? points.next() : null;

					/*
					 * Line type
					 */
					private int lineType = PathIterator.SEG_MOVETO;
					
					// The first segment moves to the first point and every later one is a line to
					// the next. An empty series is done at once.
					@Override
					public void next() {
						if (points.hasNext()) {
							next = points.next();
							lineType = PathIterator.SEG_LINETO;
						} else {
							next = null;
						}
					}

					@Override
					public boolean isDone() {
						return next == null;
					}

					@Override
					public int getWindingRule() {
						return PathIterator.WIND_NON_ZERO;
					}

					@Override
					public int currentSegment(double[] cd) {

						// Pixel coordinates are computed on each call from the current point, so
						// nothing per point is stored.
						cd[0] = viewPort.getWidth() * x.dataToAxis(next.x()); 
						cd[1] = viewPort.getHeight() - viewPort.getHeight() * y.dataToAxis(next.y()); 
								
						clip(cd);
						
						// at may be null, meaning no extra transform.
						if (at != null) {
							at.transform(cd, 0, cd, 0, 1);
						}
						
						return lineType;
					}
					
					/**
					 * @param cd coordinate to clip
					 */
					private void clip(double[] cd) {
					}

					@Override
					public int currentSegment(float[] cf) {
						cf[0] = (float) (viewPort.getWidth() * x.dataToAxis(next.x())); 
						cf[1] = (float) (viewPort.getHeight() - viewPort.getHeight() * y.dataToAxis(next.y())); 
						
						clip(cf);
						
						if (at != null) {
							at.transform(cf, 0, cf, 0, 1);
						}
						
						return lineType;
					}
					
					/**
					 * @param cd coordinate to clip
					 */
					private void clip(float[] cd) {
					}

				};
			}

			@Override
			public PathIterator getPathIterator(AffineTransform at,
					double flatness) {
				// Flatness is ignored because the path holds only straight segments.
				return getPathIterator(at);
			}

			@Override
			public Rectangle2D getBounds2D() {
				// Bounds come from the series in data units, not from the pixel coordinates the
				// path yields.
				return series.bounds();
			}

			@Override
			public Rectangle getBounds() {
				return series.bounds().getBounds();
			}
		};
	}

	
}
