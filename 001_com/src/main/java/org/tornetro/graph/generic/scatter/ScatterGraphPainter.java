package org.tornetro.graph.generic.scatter;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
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
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;

import org.tornetro.concurrency.TaskThrottle;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.generic.axis.Axis;
import org.tornetro.graph.axis.AxisPainter;
import org.tornetro.graph.axis.AxisStyler;
import org.tornetro.graph.axis.AxisTickStyler;
import org.tornetro.graph.generic.selection.SelectionSet;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

/**
 * Generates {@link BufferedImage} which contains a
 * generic Scatter Type2D graph.
 *
 * @param <T> Type used to order data
 */
public class ScatterGraphPainter<T extends Comparable<T>>
{
	
	/** Image used for display purposes via GUI. Not necessarily the same 
	 * as {@link #buffer}. */
	private BufferedImage displayImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	
	/** Image used as a buffer during rendering. Do not use {@link #displayImage}
	 * or {@link #buffer} as targets at the same time. */
	private BufferedImage buffer = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

	/**
	 * The bounds of the last plot area drawn, i.e.
	 * the (rectangular) region of the plot which represents
	 * the values within the axes. This is set up when
	 * {@link #paint(Graphics2D, GraphSettings, NavigableMap, Prop, AtomicBoolean)} is called.
	 */
	private Rectangle2D plotArea;
	

	
	/** Color for null data items */
	private static final Color NULL_COLOR = new Color(155, 155, 155);

	/**
	 * Check if a rectangle has valid bounds values, for determining axis mapping
	 * 
	 * @param rect
	 * @return True if rect width, height, minX, and minY are all non-infinite and non-NaN
	 */
	private static boolean boundsOK(Rectangle2D rect)
	{
    if(Double.isNaN(rect.getMinX()) || Double.isInfinite(rect.getMinX()))
    {
      return false;
    }
    if(Double.isNaN(rect.getMinY()) || Double.isInfinite(rect.getMinY()))
    {
      return false;
    }
    if(Double.isNaN(rect.getWidth()) || Double.isInfinite(rect.getWidth()))
    {
      return false;
    }
    if(Double.isNaN(rect.getHeight()) || Double.isInfinite(rect.getHeight()))
    {
      return false;
    }
    return true;
	}
	
  /**
   * Paints graph
   * 
   * @param g
   * @param settings
   * @param data
   * @param progress Optional, resets to 0 at start of call, indicates progress by adding
   * increments to value, resets to -1 at end of call
   * @param cancel 
   * @return plotArea, the area used for the graph
   */
  public static <T extends Comparable<T>> Rectangle2D paint(
  		Graphics2D g, 
  		GraphSettings<T> settings, 
  		NavigableMap<T, List<ScatterData<T>>> data,
  		Prop<Double> progress,
  		AtomicBoolean cancel) 
  {
  	if(progress != null)
  	{
  		progress.set(0.0);
  	}
  	boolean dataEmpty = isDataEmpty(data);
    boolean outstandingDetection;
    int tries = 0;
  	// TODO this only repeats if y axis tick labels change - could extend to x axis, but this
  	// is a fairly rare occurrence. Also should check column width - or something is wrong
  	
    int w = settings.width().get();
    int h = settings.height().get();
    Axis xAxis = settings.xAxis().get();
    Axis yAxis = settings.yAxis().get();
  	AffineTransform startTransform = g.getTransform();
    
  	// Initialise size to something
  	Rectangle2D.Double plotArea = null;
    
  	// Set up axes, data spaces
  	// Need to redo this several times if a change occurs in the layout
  	// Only expected to happen once
    do
    {
    	// Set left inset to fit axis
    	Insets insets = settings.insetsDesired();
    	// Calculate tick labels (work out how much space they take up)
    	List<String> yLabels = new LinkedList<String>();
    	int prevLeftInset = 0;
    	int leftInset = 0;
			AxisTickStyler yMajorTickStyler = settings.yStyle().get().majorTickStyle().get();
    	if(yMajorTickStyler.labelVisible().get())
    	{
	      for(Double majorTickPosn : yAxis.getMajorTicks())
	      {
	      	String label = yMajorTickStyler.labelFor(majorTickPosn);
	      	yLabels.add(label);
	      	leftInset = Math.max(leftInset, 
	      			g.getFontMetrics(yMajorTickStyler.labelFont().get()).stringWidth(label) + yMajorTickStyler.tickSize().get());
	      }
    	}
			AxisTickStyler yMinorTickStyler = settings.yStyle().get().minorTickStyle().get();
    	if(yMinorTickStyler.labelVisible().get())
    	{
	      for(Double minorTickPosn : yAxis.getMinorTicks())
	      {
	      	String label = yMinorTickStyler.labelFor(minorTickPosn);
	      	yLabels.add(label);
	      	leftInset = Math.max(leftInset, 
	      			g.getFontMetrics(yMinorTickStyler.labelFont().get()).stringWidth(label) + yMinorTickStyler.tickSize().get());
	      }
    	}
    	// prevLeftInset is reset to 0 on every pass, so this only breaks when the labels shown
    	// have no width, for example when the axis has no ticks yet. Hidden labels need no inset
    	// change, and the graph is still laid out and drawn.
    	if(prevLeftInset == leftInset
    			&& (yMajorTickStyler.labelVisible().get() || yMinorTickStyler.labelVisible().get()))
    	{
    		// Stable label size
    		break;
    	}
    	// Give space for axis title (just guess to make it look okay)
      int newLeftInset = leftInset + g.getFontMetrics().getMaxAscent() + g.getFontMetrics().getMaxDescent() + 4;
    	// The left inset only ever grows here, so repeated passes cannot shrink the layout and set
    	// the inset back and forth.
    	if(insets.left < newLeftInset)
    	{
    		insets.left = newLeftInset;
    		// Immediately set this, so can be accessed externally if needed - but
    		// don't call changed(), since we won't have updated yet. It will be
    		// called automatically.
    		settings.setInsetLeft(newLeftInset);
    	}

	    
    	// TODO deal with potentially per point antialiasing etc.
	    // TODO handle e.g. images
	    
	    // Check number of data points
	    if (settings.quality().get())
	    {
	    	int count = 0;
	    	for(ScatterData<T> series : ScatterGraphDataMapDefault.iterable(data))
	    	{
	    		count += series.size();
	    	}
	    	// Antialiasing stays on the Graphics for every later pass, and it is never switched
	    	// back off by this method.
	    	if(count <= settings.switchToLowQualityAtNPoints().get())
	    	{
		    	// Turn on antialiasing
		    	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
		        RenderingHints.VALUE_ANTIALIAS_ON);
	    	}
	    }

	    // Clear background.
	    // This must always occur, since the image may be being used directly for display
	    g.setBackground(settings.background().get());
	    g.clearRect(0, 0, w, h);
	    
	    // Set up axes
	    
	    double xMin = 0, xMax = 0;
	    double yMin = 0, yMax = 0;
	    // With no data there are no bounds to autoscale from, so the zoomed limits keep the axes
	    // drawn and visible instead of collapsing.
	    if (settings.zoomed().get() || dataEmpty)
	    {
	    	//Values from zoom
	    	// If data is empty we want to avoid edge case problems with disappearing axes etc.
	      xMin = xAxis.zoomedMin().get();
	      xMax = xAxis.zoomedMax().get();
	      yMin = yAxis.zoomedMin().get();
	      yMax = yAxis.zoomedMax().get();
	      xAxis.setLimits(xMin, xMax, false);
	      yAxis.setLimits(yMin, yMax, false);
	    }
	    else
	    {
	    	// Autoscaled?
	      if(xAxis.autoscale().get() || yAxis.autoscale().get())
	      {
	      	List<Rectangle2D> dataBounds = new LinkedList<Rectangle2D>();
	      	for(ScatterData<T> series : ScatterGraphDataMapDefault.iterable(data))
	      	{
	      		if(series.size() > 0)
	      		{
		      		Rectangle2D seriesBounds = series.bounds();
		      		if(boundsOK(seriesBounds))
		      		{
		      			dataBounds.add(seriesBounds);
		      		}
	      		}
	      	}
		      // If no series has finite bounds, the limits stay at 0..0 and autoscaling is given
		      // that empty range.
		      if(dataBounds.size() > 0)
		      {
		        xMin = Double.POSITIVE_INFINITY;
		        yMin = Double.POSITIVE_INFINITY;
		        xMax = Double.NEGATIVE_INFINITY;
		        yMax = Double.NEGATIVE_INFINITY;
		        for(Rectangle2D rect : dataBounds)
		        {
		          xMin = Math.min(rect.getMinX(), xMin);
		          // The accumulated value is the largest max X, so the upper limit is the data's
		          // right edge. For example, bounds from x = 10 with width 5 give an upper limit of 15.
		          xMax = Math.max(rect.getMaxX(), xMax);
		          yMin = Math.min(rect.getMinY(), yMin);
		          // Max Y is taken here in the same way, so a series spanning y from 2 to 6
		          // (height 4) gives an upper limit of 6.
		          yMax = Math.max(rect.getMaxY(), yMax);
		        }
		      }
		    }
	      if(xAxis.autoscale().get())
	      {
	      	xAxis.setLimits(xMin, xMax, true);
	      }
	      else
	      {
	    		xAxis.setLimits(xAxis.defaultMin().get(), xAxis.defaultMax().get(), false);
	      }
	      if(yAxis.autoscale().get())
	      {
	      	yAxis.setLimits(yMin, yMax, true);
	      }
	      else
	      {
	    		yAxis.setLimits(yAxis.defaultMin().get(), yAxis.defaultMax().get(), false);
	      }
	    }
	    
	    
	    // Plot area with insets
			plotArea = new Rectangle2D.Double(0, 0, w - (insets.left + insets.right), h - (insets.top + insets.bottom));
			// Plot area to which graph is clipped.
			final Rectangle2D.Double clipArea = new Rectangle2D.Double(0, 0, w - (insets.left + insets.right), h - (insets.top + insets.bottom));
			// Everything drawn after this point uses plot coordinates, with the origin at the top
			// left of the plot area. The transform is restored at the end of each pass, so passes
			// do not add up their translations.
			g.transform(AffineTransform.getTranslateInstance(insets.left, insets.top));
	
	    // Draw plot area
	    g.setColor(Color.white);
	    g.fill(plotArea);
	
	    
	    // Add underlayer
	    AxisPainter.paintUnderlayer(g, plotArea, xAxis, settings.xStyle().get());
	    AxisPainter.paintUnderlayer(g, plotArea, yAxis, settings.yStyle().get());
	    
	    // Set clipping region to plot area, to deal with plotting outside if
	    // bounds of axes
	    Shape originalClip = g.getClip();
	    // Data outside the axis limits is clipped to the plot area. The clip is restored before
	    // the axis lines and titles are drawn in the margins.
	    g.clip(clipArea);
	
	    // Paint (line) data
	    if(dataEmpty)
	    {
	    	// Create dummy message
	    	int messageWidth = g.getFontMetrics().stringWidth(settings.nullData().get());
	    	g.setColor(Color.black);
	    	// The message is placed using the full image width and height, but under the inset
	    	// translation. It is therefore offset by the left and top insets from the true image
	    	// centre.
	    	g.drawString(settings.nullData().get(), 
	    			w / 2 - messageWidth / 2, 
	    			h/2 - g.getFontMetrics().getHeight());
	    }
	    else
	    {
	      // Plot series which is not selected first
	      // Just plot the union of all selected sets (=> if things are selected, 
	    	// they are selected irrespective of which image they are on)
	    	double increment = 1.0 / data.size();
	      // Unselected series are drawn first, so that selected ones are painted over them.
	      drawData(g, settings, data, plotArea, xAxis, yAxis, false, increment, progress, cancel);
	      drawData(g, settings, data, plotArea, xAxis, yAxis, true, increment, progress, cancel);
	    }
	    
	    // Remove clipping
	    g.setClip(originalClip);
	    
	    AxisPainter.paintLineAndTitle(g, plotArea, xAxis, settings.xStyle().get(), insets);
	    AxisPainter.paintLineAndTitle(g, plotArea, yAxis, settings.yStyle().get(), insets);
	    
			outstandingDetection = false;
    	Iterator<String> oldIterator = yLabels.iterator();
			yMajorTickStyler = settings.yStyle().get().majorTickStyle().get();
    	if(yMajorTickStyler.labelVisible().get())
    	{
	      for(Double majorTickPosn : yAxis.getMajorTicks())
	      {
	      	String label = yMajorTickStyler.labelFor(majorTickPosn);
	      	// The stored labels are compared in the order they were built: major labels first,
	      	// then minor. Any added, missing or changed label means the left inset measured this
	      	// pass may no longer fit, so the loop runs again.
	      	if(!oldIterator.hasNext() || !oldIterator.next().equals(label))
	      	{
	      		outstandingDetection = true;
	      		break;
	      	}
	      }
    	}
			yMinorTickStyler = settings.yStyle().get().minorTickStyle().get();
    	if(yMinorTickStyler.labelVisible().get())
    	{
	      for(Double minorTickPosn : yAxis.getMinorTicks())
	      {
	      	String label = yMinorTickStyler.labelFor(minorTickPosn);
	      	if(!oldIterator.hasNext() || !oldIterator.next().equals(label))
	      	{
	      		outstandingDetection = true;
	      		break;
	      	}
	      }
    	}
    	
	    // The transform is reset before a possible retry, because the next pass translates by the
	    // insets again.
	    g.setTransform(startTransform);
	    tries++;
    } while (outstandingDetection && tries <= 5);
    
    if(progress != null)
  	{
  		progress.set(-1.0);
  	}
    
    return plotArea;
  }

  
  /**
   * Paints the plot area using the standard double buffered image.
   * Plot area is stored for use with {@link #paintPartial(GraphSettings, NavigableMap, Prop, JPanel, BufferedImage, NavigableSet, AtomicBoolean)}
   * 
   * @param settings
   * @param data
   * @param progress Optional, resets to 0 at start of call, indicates progress by adding
   * increments to value, resets to -1 at end of call
   * @param cancel 
   * @return Image suitable for internal use, may be temporary!,
   * null if empty (0 is not empty)
   */
  public BufferedImage paint(
  		GraphSettings<T> settings, 
  		NavigableMap<T, List<ScatterData<T>>> data,
  		Prop<Double> progress,
  		AtomicBoolean cancel)
  {
    if(isDataEmpty(data))
    {
    	return null;
    }
    
    // Prepare images
    
    // Let image size be defined by graph
    int w = settings.width().get();
    int h = settings.height().get();
    // Both images are replaced together, so the display copy always matches the buffer size.
    if((buffer == null 
    		|| buffer.getWidth() != w || buffer.getHeight() != h) && w > 0 && h > 0)
    {
    	buffer = 
    		new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    	displayImage = 
    		new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }
    
    Graphics2D g = buffer.createGraphics();
    
    // plotArea is stored because paintPartial reuses it as a clip, which assumes the layout has
    // not changed since this call.
    plotArea = paint(g, settings, data, progress, cancel);
    
    // Copy image for quick copying into display
    // This can now be used concurrently with the updating of the next buffer
    Graphics dg = displayImage.getGraphics();
    
    // Copying into a separate display image lets callers hold the result while the next render
    // writes into buffer.
    dg.drawImage(buffer, 0, 0, null);
    
    return displayImage;
  }
 
  
	/**
	 * Partial update of plot area, under the assumption that previously
	 * generated plot area can be used to produce the new image
	 * 
	 * @param settings
	 * @param data
	 * @param progress Optional, resets to 0 at start of call, indicates progress by adding
	 * increments to value, resets to -1 at end of call
	 * @param component
	 * @param lastImage Last image used for display purposes
	 * @param selectionAdditions previously unselected items to be drawn
	 * @param cancel 
	 * @return updated display image
	 */
	public BufferedImage paintPartial(
			final GraphSettings<T> settings, 
			final NavigableMap<T, List<ScatterData<T>>> data,
			Prop<Double> progress,
			JPanel component,
			BufferedImage lastImage,
			NavigableSet<T> selectionAdditions,
			AtomicBoolean cancel)
	{
		// Without quality, or with too many points for high quality, we can
		// repaint partially. High quality always requires a complete repaint
		// since turning on/off antialiasing has a global effect on the image.
		boolean highQuality = false;
		if (settings.quality().get())
		{
	    int count = 0;
	    for(ScatterData<T> series : ScatterGraphDataMapDefault.iterable(data))
	    {
	    	count += series.size();
	    }
	    if(count <= settings.switchToLowQualityAtNPoints().get())
	    {
	    	highQuality = true;
	    }
		}
		// Antialiasing changes the whole image, so pixels drawn earlier cannot be patched over in
		// high quality mode. A full repaint is done instead.
		if(highQuality)
		{
			return paint(settings, data, progress, component, cancel);
		}
		
		// Low quality => partial repaint is okay
		
		
	    if(isDataEmpty(data))
	    {
	    	return null;
	    }
	    
	    // Prepare images
	    
	    // Let image size be defined by graph
	    int w = settings.width().get();
	    int h = settings.height().get();
	    if((buffer == null 
	    		|| buffer.getWidth() != w || buffer.getHeight() != h) && w > 0 && h > 0)
	    {
	    	buffer = 
	    		new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	    	displayImage = 
	    		new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	    }
	    
	    // Draw previous image onto buffer image
	    Graphics2D g = buffer.createGraphics();
	    // Painting starts from the last displayed image, and only the affected series are redrawn
	    // on top of it.
	    g.drawImage(lastImage, 0, 0, null);
	    
	    // Turn off antialiasing while partial paint is in progress
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
	        RenderingHints.VALUE_ANTIALIAS_OFF);
	    
			// This uses the insets stored in settings, which must match the layout used when
			// plotArea was saved, or the new drawing lands out of place.
			g.transform(AffineTransform.getTranslateInstance(settings.insets().left, settings.insets().top));
			// Set clipping region to plot area, to deal with plotting outside if
			// bounds of axes
			g.setClip(plotArea);
	
	    // Draw newly selected data
			drawData(g, settings, data, plotArea, settings.xAxis().get(), settings.yAxis().get(), false, 0, progress, selectionAdditions, cancel);
			drawData(g, settings, data, plotArea, settings.xAxis().get(), settings.yAxis().get(), true, 0, progress, selectionAdditions, cancel);
	    
	    // Copy image for quick copying into display
	    // This can now be used concurrently with the updating of the next buffer
	      
	    Graphics dg = displayImage.getGraphics();
	    
	    dg.drawImage(buffer, 0, 0, null);
	
	    return displayImage;
	}

	/**
	 * Paints a scatter graph using a double buffered image, drawn with the
	 * font of the given JPanel. The bottom inset is enlarged if needed to fit
	 * the x axis title below the panel's components.
	 * Plot area is stored for use with {@link #paintPartial(GraphSettings, NavigableMap, Prop, JPanel, BufferedImage, NavigableSet, AtomicBoolean)}
	 * 
	 * @param settings
	 * @param data
	 * @param progress Optional, resets to 0 at start of call, indicates progress by adding
	 * increments to value, resets to -1 at end of call
	 * @param component
	 * @param cancel 
	 * @return Image suitable for internal use, may be temporary!
	 */
	public BufferedImage paint(
			GraphSettings<T> settings, 
			NavigableMap<T, List<ScatterData<T>>> data,
			Prop<Double> progress,
			final JPanel component,
			AtomicBoolean cancel)
	{
		if(isDataEmpty(data))
		{
			return null;
		}

		// Prepare images

		// Let image size be defined by graph
		int w = settings.width().get();
		int h = settings.height().get();
		if(buffer == null 
				|| buffer.getWidth() != w || buffer.getHeight() != h)
		{
			// A zero or negative size keeps the old images, because a BufferedImage cannot have a
			// zero dimension.
			if(w > 0 && h > 0)
			{
				buffer = 
					new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				displayImage = 
					new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			}
		}

		// Note that we use the same font as the JPanel,
		// to make layout simpler
		Graphics2D g = buffer.createGraphics();
		// The layout is measured with the panel's font, so that the graph text lines up with the
		// panel's components.
		g.setFont(component.getFont());
		
		// Ensure layout of x axis matches y axis, for alignment of columns
		FontMetrics panelFM = g.getFontMetrics();
		int xAxisHeight = AxisPainter.baseline(panelFM);
		
		// (TODO could create a custom font, need to use it for getting FontMetrics)
		int componentHeight = 0;
		for(Component c : component.getComponents())
		{
			componentHeight = Math.max(componentHeight, c.getSize().height);
		}
		
		if(settings.xStyle().get().visible().get()
				&& !settings.xStyle().get().axisTitle().get().isEmpty())
		{
			// The bottom inset must fit either the axis baseline or the tallest child component
			// plus one text line, whichever is larger, plus a descent. It is only ever enlarged.
			int panelHeightReqd = 
					Math.max(xAxisHeight, componentHeight + panelFM.getHeight() + panelFM.getMaxDescent())
					+ panelFM.getMaxDescent();
			if(settings.insets().bottom < panelHeightReqd)
			{
				settings.insets().bottom = panelHeightReqd;
			}
		}
		// The settings insets are changed before painting, so that paint lays out with the
		// enlarged bottom margin.
		plotArea = paint(g, settings, data, progress, cancel);

		// Copy image for quick copying into display
		// This can now be used concurrently with the updating of the next buffer

		Graphics dg = displayImage.getGraphics();

		dg.drawImage(buffer, 0, 0, null);

		return displayImage;
	}
  
	/**
	 * Check if data map is empty
	 * 
	 * @param data
	 * @return True if the map is null or empty, or every series in it has size 0
	 */
	public static <T extends Comparable<T>> boolean isDataEmpty(
			NavigableMap<T, List<ScatterData<T>>> data)
	{
    // Check for null/non-empty
    if(data == null)
    {
      return true;
    }
    if(data.size() == 0)
    {
      return true;
    }
    for(ScatterData<T> series : ScatterGraphDataMapDefault.iterable(data))
    {
      if(!(series.size() == 0))
      {
        return false;
      }
    }
    return true;
	}

  /**
   * Draws data
   * 
   * @param g
   * @param settings
   * @param data
   * @param plot
   * @param xAxis
   * @param yAxis
   * @param drawSelected If true, selected series are drawn, if false unselected series are drawn
   * @param increment Amount to use when incrementing progress, if progress is being used
   * @param progress Incremented by increment before each series is drawn, assuming it is being drawn, if progress is being used
   * @param cancel 
   */
  private static <T extends Comparable<T>> void drawData(
  		final Graphics2D g, 
  		final GraphSettings<T> settings,
      final NavigableMap<T, List<ScatterData<T>>> data,
      final Rectangle2D plot,
      final Axis xAxis,
      final Axis yAxis,
      final boolean drawSelected,
      double increment,
      final Prop<Double> progress,
      final AtomicBoolean cancel)
  {
  	TaskThrottle throttle = new TaskThrottle();
  	// Draw selected data
    for(ScatterData<T> series : ScatterGraphDataMapDefault.iterable(data))
    {
      if(series == null)
      {
        continue;
      }
      
      boolean selected;
      T id = series.id();
      // A negative Integer id marks a series that has no id, and such a series always counts as
      // selected.
      if(id instanceof Integer && ((Integer) id) < 0)
      {
      	// null id => don't use this to determine selection
      	selected = true;
      }
      else if(settings.selection().get() == null)
      {
      	// null selection => don't use this to determine selection
      	selected = true;
      }
      else if(settings.selection().get().selectionContains(id))
      {
      	// Id is an id which is in the selection set
      	selected = true;
      }
      else
      {
      	selected = false;
      }
      
      // Selections
      // We want to avoid redrawing old selections too often, so draw unselected
      // first, then selected
    	// This means we need to check if it is selected in each case
      if(selected)
      {
      	if(!drawSelected)
      	{
      		// Want unselected items, but this is selected
      		continue;
      	}
      	g.setColor(series.color());
      }
      else
      {
      	if(drawSelected)
      	{
      		// Want selected items, but this is not one
      		continue;
      	}
      	// Drawing unselected items, so use default color
      	g.setColor(NULL_COLOR);
      }
      if(progress != null)
      {
      	progress.set(progress.get() + increment);
      }
      // The throttle runs once for each series drawn. The cancel flag is not checked in this loop.
      throttle.throttle();
      g.setStroke(series.stroke());
      paintSeries(g, plot, settings, series);
    }
  }
  

  /**
   * Draws data
   * 
   * @param g
   * @param settings
   * @param data
   * @param plot
   * @param xAxis
   * @param yAxis
   * @param drawSelected If true, selected series are drawn, if false unselected series are drawn
   * @param increment Amount to use when incrementing progress, if progress is being used
   * @param progress Incremented by increment before each series is drawn, assuming it is being drawn, if progress is being used
   * @param toDraw Set containing which series need to be drawn as unselected
   * @param cancel 
   */
  private static <T extends Comparable<T>> void drawData(
  		final Graphics2D g, 
  		final GraphSettings<T> settings,
      final NavigableMap<T, List<ScatterData<T>>> data,
      final Rectangle2D plot,
      final Axis xAxis,
      final Axis yAxis,
      final boolean drawSelected,
      double increment,
      final Prop<Double> progress,
      final NavigableSet<T> toDraw,
      final AtomicBoolean cancel)
  {
  	TaskThrottle throttle = new TaskThrottle();
  	// Draw selected data
  	if(settings.selection().get() == null)
  	{
  		return;
  	}
  	SelectionSet<T> ss = settings.selection().get();
  	NavigableSet<T> mapIds = data.navigableKeySet();
  	if(drawSelected)
  	{
  		// Draw all currently selected items within this set

  		// Get matches to selection within this data
  		for(T id : ss.selectionIterable())
  		{
  			// A selected id can match several map keys, so all of them are repainted.
  			for(T match : ss.getMatchesFromSet(id, mapIds))
  			{
  				List<ScatterData<T>> matchList = data.get(match);
  				if(matchList == null)
  				{
  					continue;
  				}
  				// Paint matches
  				for(ScatterData<T> series : matchList)
  				{
  					if(progress != null)
  					{
  						progress.set(progress.get() + increment);
  					}
  					throttle.throttle();
  					g.setColor(series.color());
  					g.setStroke(series.stroke());
  					paintSeries(g, plot, settings, series);
  				}
  			}
  		}
  	}
  	else
  	{
  		// Draw no-longer-selected items, which must still be within toDraw
  		for(T id : toDraw)
  		{
  			// All matches from selected set
  			for(T match : ss.getMatchesFromSet(id, mapIds))
  			{
  				List<ScatterData<T>> matchList = data.get(match);
  				if(matchList == null)
  				{
  					continue;
  				}
  				// Paint matches
  				for(ScatterData<T> series : matchList)
  				{
  					if(progress != null)
  					{
  						progress.set(progress.get() + increment);
  					}
  					throttle.throttle();
  					g.setColor(NULL_COLOR);
  					g.setStroke(series.stroke());
  					paintSeries(g, plot, settings, series);
  				}
  			}
  		}
  	}
  }
	
  /**
   * Paints a series to a graphics
   * 
   * @param g
   * @param plot
   * @param settings
   * @param data
   */
  public static <T extends Comparable<T>> void paintSeries(Graphics2D g, 
      Rectangle2D plot,
      GraphSettings<T> settings,
      ScatterData<T> data)
  {
  	paintSeries(g, plot, settings.xAxis().get(), settings.yAxis().get(), data);
  }
  
  /**
   * Paints a series to a graphics
   * 
   * @param g
   * @param plot
   * @param xAxis
   * @param yAxis
   * @param series
   */
  public static <T extends Comparable<T>> void paintSeries(Graphics2D g, 
      Rectangle2D plot,
      Axis xAxis,
      Axis yAxis,
      ScatterData<T> series)
  {
  	// Draw series lines
  	if(series.showLines())
  	{
      // Pure stroke control keeps the line geometry unadjusted. The default is restored
      // afterwards, so that later drawing is unaffected.
      g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
      // The clip bounds reach one plot size beyond each edge, but the path iterator's clip methods
      // leave the coordinates unchanged.
      g.draw(seriesToShape(plot, xAxis, yAxis, series, 
          -(float) plot.getWidth(),
          (float) plot.getWidth() * 2.0f,
          -(float) plot.getHeight(),
          (float) plot.getHeight() * 2.0f));
      g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
  	}
  	
  	// Draw series points
  	if(series.showPoints())
  	{
    	Iterable<Vec> pointIterable = series.data();
    	int i = 0;
    	for(Vec point : pointIterable)
    	{
    		// Translate
    		AffineTransform at = (AffineTransform) g.getTransform().clone();
    		// Destination in axis space
  	    double xD = xAxis.dataToAxis(point.x());
  	    // Destination on screen
  	    // Using doubles from axis for accurate positioning
  	    int xI = (int) (plot.getWidth() * xD);
  	    // Axis space is bottom -> top, screen is top -> bottom
  	    int yI = (int) (plot.getHeight() - (plot.getHeight() * (yAxis.dataToAxis(point.y()))));
  	    g.translate(xI, yI);
  	    
    		// The point index lets the stamp vary per point. It counts every point in data order.
    		series.stamp().paint(g, series.id(), i++);
  	    
  	    // Go back to original transform
  	    g.setTransform(at);
    	}
  	}
  }

  /**
   * Turn a series into a {@link Shape}, whose points have been translated according to axis positions,
   * to apply to the graph.
   * 
   * @param view
   * @param xAxis
   * @param yAxis
   * @param series
   * @param clipX
   * @param clipWidth
   * @param clipY
   * @param clipHeight
   * @return Shape joining the series points in view coordinates
   */
  public static <T extends Comparable<T>> Shape seriesToShape(
      final Rectangle2D view, 
      final Axis xAxis,
      final Axis yAxis,
      final ScatterData<T> series,
      final float clipX, final float clipWidth,
      final float clipY, final float clipHeight)
  {
    // This Shape only supports drawing. The contains and intersects methods always return false,
    // so it cannot be used for filling or hit testing.
    return new Shape()
    {

      @Override
      public boolean contains(double x, double y, double w, double h)
      {
        // TODO implement
        return false;
      }

      @Override
      public boolean contains(double x, double y)
      {
        // TODO implement
        return false;
      }

      @Override
      public boolean contains(Rectangle2D rect)
      {
        // TODO implement
        return false;
      }

      @Override
      public boolean contains(Point2D p)
      {
        // TODO implement
        return false;
      }

      @Override
      public Rectangle getBounds()
      {
        // TODO implement more approriately
        return getBounds2D().getBounds();
      }

      @Override
      public Rectangle2D getBounds2D()
      {
        // TODO translate etc for bounds
        return (Rectangle2D) series.bounds();
      }

      @Override
      public PathIterator getPathIterator(AffineTransform at)
      {
        final Iterator<Vec> i = series.data().iterator();
        return new PathIterator()
        {
          private int type = PathIterator.SEG_MOVETO;
          // The first point is read eagerly, so an empty series gives an iterator that is done at
          // once.
          private Vec next = i.hasNext() ? i.next() : null;

          @Override
          public void next()
          {
            if(i.hasNext())
            {
              next = i.next();
              // Only the first segment is a move. Every later point draws a line from the one
              // before it.
              type = PathIterator.SEG_LINETO;
            }
            else
            {
              next = null;
            }
          }

          @Override
          public boolean isDone()
          {
            return next == null;
          }

          @Override
          public int getWindingRule()
          {
            return PathIterator.WIND_NON_ZERO;
          }

          @Override
          public int currentSegment(double[] coords)
          {
            coords[0] = view.getWidth() * xAxis.dataToAxis(next.x());
            coords[1] = view.getHeight() - (view.getHeight() * (yAxis.dataToAxis(next.y())));
            clip(coords);
            if(at != null)
              at.transform(coords, 0, coords, 0, 1);
            return type;
          }

          private void clip(double[] coords)
          {
          }

          @Override
          public int currentSegment(float[] coords)
          {
            coords[0] = (float) (view.getWidth() * xAxis.dataToAxis(next.x()));
            coords[1] = (float) (view.getHeight() - (view.getHeight() * (yAxis.dataToAxis(next.y()))));
            clip(coords);
            if(at != null)
              at.transform(coords, 0, coords, 0, 1);
            return type;
          }

          private void clip(float[] coords)
          {
          }
        };
      }

      @Override
      public PathIterator getPathIterator(AffineTransform at, double flatness)
      {
        // Flatness is ignored
        // Use the other implementation.
        return getPathIterator(at);
      }

      @Override
      public boolean intersects(double x, double y, double w, double h)
      {
        return false;
      }

      @Override
      public boolean intersects(Rectangle2D r)
      {
        return false;
      }
    };
  }
}
