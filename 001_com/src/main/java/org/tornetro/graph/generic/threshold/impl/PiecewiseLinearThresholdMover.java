package org.tornetro.graph.generic.threshold.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.generic.overlay.movable.Mover;
import org.tornetro.graph.generic.threshold.PiecewiseLinearThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.exception.InvalidValueException;
import org.tornetro.system.Props;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Default algorithm for moving and interpretting a {@link PiecewiseLinearThreshold}. 
 */
public class PiecewiseLinearThresholdMover implements
		Mover<PiecewiseLinearThreshold, PWLTS> {

	/**
	 * Meta-data key to flag this threshold as one that should not be moved
	 */
	public static final String DO_NOT_EDIT = PiecewiseLinearThresholdMover.class.getCanonicalName() + ".DO_NOT_EDIT";
	
	private final static Paint UNSELECTED_LINE_PAINT = Color.black;
	private final static Stroke UNSELECTED_LINE_STROKE = new BasicStroke(1f);
	private final static Paint SELECTED_LINE_PAINT = Color.blue;
	private final static Stroke SELECTED_LINE_STROKE = new BasicStroke(1f);
	private final static Paint HANDLE_LINE_PAINT = new Color(100,100,100,50);
	private final static Stroke HANDLE_LINE_STROKE = new BasicStroke(9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	private static final int SELECTION_RADIUS_PIXELS = 6;
	
	private final Prop<Boolean> xLog;
	private final Prop<Boolean> yLog;
	
	/**
	 * Construct a mover for a piecewise linear threshold where the
	 * x and y values used by the threshold depend on whether the 
	 * graph is log in those dimensions.
	 * <p>
	 * Likely to only be sensible if dim = log10.
	 * @param xLog {@link Prop} that determines whether x-values should be interpreted in log or lin space
	 * @param yLog {@link Prop} that determines whether y-values should be interpreted in log or lin space
	 */
	public PiecewiseLinearThresholdMover(Prop<Boolean> xLog,
										 Prop<Boolean> yLog) {
		this.xLog = xLog;
		this.yLog = yLog;
	}
	
	/**
	 * Convert from logplot space to linear space.  If the graph is in full-log space, 
	 * this means raising 10 to the power of both x and y.  If the graph is only
	 * x-log, then only x is used as a power of 10.
	 * <p>
	 * If both linear and log axes are present, this is not have a simple interpretation
	 * in terms of a transform to logplot space - 
	 * Would have a branch cut down the y-log axis (x=0).
	 * Use of other logarithmic bases is similarly not well defined.  
	 * @param logData point in logplot space
	 * @return point in linearish space
	 */
	private Vec logDataToLinData(Vec logData) {
		double x, y;
		// Each branch reads both props again, so if a prop changes between reads, none of the
		// three log branches may match and the point comes back unconverted.
		if (xLog.get() && yLog.get()) {
			x = Math.pow(10.0, logData.x());
			y = Math.pow(10.0, logData.y());
		}
		else if (xLog.get() && !yLog.get()) {
			x = Math.pow(10.0, logData.x());
			y = logData.y();
		}
		else if (yLog.get() && !xLog.get()) {
			x = logData.x();
			y = Math.pow(10.0, logData.y());
		}
		else {
			return logData;
		}
		return Vecs.xy(x, y);
	}
	
	/**
	 * Convert from linear space to logplot space.  If the graph is in full-log space, 
	 * this means taking the log base 10 of both x and y values.
	 * If the graph is only x-log, only x needs to be logged.
	 * @param linData point in linearish space
	 * @return point in logplot space
	 */
	private Vec linDataToLogData(Vec linData) {
		double x, y;
		if (xLog.get() && yLog.get()) {
			// log10 of zero gives negative infinity and of a negative value NaN, so points in
			// linear space must be positive on every log axis.
			x = Math.log10(linData.x());
			y = Math.log10(linData.y());
		}
		else if (xLog.get() && !yLog.get()) {
			x = Math.log10(linData.x());
			y = linData.y();
		}
		else if (yLog.get() && !xLog.get()) {
			x = linData.x();
			y = Math.log10(linData.y());
		}
		else {
			return linData;
		}
		return Vecs.xy(x, y);
	}
	
	/**
	 * Return a {@link List} of the data points contained within the
	 * specified {@link PiecewiseLinearThreshold}, converted into
	 * linearish data space (as described in {@link #logDataToLinData(Vec)}.)
	 * @param thresh threshold
	 * @param dataSpace this is used in case we need to convert from pixel
	 * 			bounds to data bounds
	 * @param pixelBounds the special points at the beginning and end of a threshold
	 * 			where one or both dimensions have an inherent "flat" level are
	 * 			converted from pixel to data space using a transformation into
	 * 			pixels that keeps the flat axis at a constant number of pixels.
	 * 			If the data space is not fixed to pixels (ie. data is in units of
	 * 			time, and data space is a time-series window, then the bounds
	 * 			may need to be used.  They are only used when the begin/end
	 * 			regions of the threshold have a fixed direction.<br>  
	 * 			Only used if this is not null.
	 * @return a list of the data points in a threshold
	 */
	private List<Vec> linDataPoints(PiecewiseLinearThreshold thresh, DataSpaceTransform dataSpace, Rectangle pixelBounds) {
		List<Vec> linPoints = new LinkedList<Vec>();
		Iterator<Double> xit = thresh.xIterator();
		Iterator<Double> yit = thresh.yIterator();
		while(xit.hasNext() && yit.hasNext()) {
			Vec linData = logDataToLinData(Vecs.xy(xit.next(), yit.next()));
			linPoints.add(linData);
		}
		
		if (pixelBounds != null) {
			// Add boundary points for any fixed axes (direction flags 1, 2, 4, 8)
			switch (thresh.beginDirection()) {
			case 1:
				{
					Vec pixels = dataSpace.dataToPixel(Vecs.xy(thresh.xPoint(0), thresh.yPoint(0)));
					// Begin directions 1 and 2 run the region to the bottom and top pixel edge, 4
					// and 8 to the right and left, at the first point's pixel position; boundary
					// points are found in pixels and then mapped back to data.
					linPoints.add(0, logDataToLinData(dataSpace.pixelToData(pixels.x(), pixelBounds.getMaxY())));
					break;
				}
			case 2:
				{
					Vec pixels = dataSpace.dataToPixel(Vecs.xy(thresh.xPoint(0), thresh.yPoint(0)));
					linPoints.add(0, logDataToLinData(dataSpace.pixelToData(pixels.x(), pixelBounds.getMinY())));
					break;
				}
			case 4:
				{
					Vec pixels = dataSpace.dataToPixel(Vecs.xy(thresh.xPoint(0), thresh.yPoint(0)));
					linPoints.add(0, logDataToLinData(dataSpace.pixelToData(pixelBounds.getMaxX(), pixels.y())));
					break;
				}
			case 8:
				{
					Vec pixels = dataSpace.dataToPixel(Vecs.xy(thresh.xPoint(0), thresh.yPoint(0)));
					linPoints.add(0, logDataToLinData(dataSpace.pixelToData(pixelBounds.getMinX(), pixels.y())));
					break;
				}
			}
			switch (thresh.endDirection()) {
			case 1:
				{
					int i = thresh.size() - 1;
					Vec pixels = dataSpace.dataToPixel(Vecs.xy(thresh.xPoint(i), thresh.yPoint(i)));
					// End directions map to the opposite edges from the begin directions: 1 goes
					// to the top edge, 2 to the bottom, 4 to the left, 8 to the right.
					linPoints.add(logDataToLinData(dataSpace.pixelToData(pixels.x(), pixelBounds.getMinY())));
					break;
				}
			case 2:
				{
					int i = thresh.size() - 1;
					Vec pixels = dataSpace.dataToPixel(Vecs.xy(thresh.xPoint(i), thresh.yPoint(i)));
					linPoints.add(logDataToLinData(dataSpace.pixelToData(pixels.x(), pixelBounds.getMaxY())));
					break;
				}
			case 4:
				{
					int i = thresh.size() - 1;
					Vec pixels = dataSpace.dataToPixel(Vecs.xy(thresh.xPoint(i), thresh.yPoint(i)));
					linPoints.add(logDataToLinData(dataSpace.pixelToData(pixelBounds.getMinX(), pixels.y())));
					break;
				}
			case 8:
				{
					int i = thresh.size() - 1;
					Vec pixels = dataSpace.dataToPixel(Vecs.xy(thresh.xPoint(i), thresh.yPoint(i)));
					linPoints.add(logDataToLinData(dataSpace.pixelToData(pixelBounds.getMaxX(), pixels.y())));
					break;
				}
			}
		}
		return linPoints;
	}
	
	@Override
	public void paint(PiecewiseLinearThreshold object, DataSpaceTransform dataSpace, Graphics2D g, Rectangle pixelBounds, boolean showHandles, boolean isSelected) {
		Graphics2D g2 = (Graphics2D)g.create();
		
		// A threshold flagged DO_NOT_EDIT is still drawn, but never with handles.
		if (object.features().hasMetadata(DO_NOT_EDIT)) {
			showHandles = false;
		}
		
		// Anti-alias the lines drawn unless these are used, text looks bad
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		Paint paint;
		Stroke stroke;
		
		if (isSelected) {
			paint = SELECTED_LINE_PAINT;
			stroke = SELECTED_LINE_STROKE;
		}
		else {
			paint = UNSELECTED_LINE_PAINT;
			stroke = UNSELECTED_LINE_STROKE;
		}
		
		
		List<Vec> linData = linDataPoints(object, dataSpace, pixelBounds);
		Vec lastPt = null;
		for (Vec linPt:linData) {
			// Points are kept in linear space and turned back to plot space only for drawing, so
			// the fixed boundary points added in linear space line up with the rest.
			Vec logPt = linDataToLogData(linPt);
			if(lastPt != null) {
				Line2D.Double line = new Line2D.Double(logPt.x(), logPt.y(), lastPt.x(), lastPt.y());
				
				g2.setPaint(paint);
				g2.setStroke(stroke);
				drawLine(g2, line, dataSpace);
				
				// The wide translucent handle stroke is drawn after the thin line, so it sits on
				// top as a highlight.
				if (showHandles) {
					g2.setPaint(HANDLE_LINE_PAINT);
					g2.setStroke(HANDLE_LINE_STROKE);
					drawLine(g2, line, dataSpace);
				}
			}
			lastPt = logPt;
		}
		g2.dispose();
	}
	
	
	/**
	 * Return a line represented as a list of points in pixel space.
	 * Points are selected to allow for non-linearity of the dataspace transform 
	 * - when only one axis is log this is done using a miniature linear approximation.
	 * @param line line
	 * @param dataSpace transform
	 * @return a list of pixel vectors
	 */
	private List<Vec> lineInPixels(Line2D line, DataSpaceTransform dataSpace) {
		List<Vec> points = new LinkedList<Vec>();
		
		// Note the x1y1 x2y2 needn't describe the exact end points of the threshold,
		// but only the segment we wish to draw.
		Vec x1y1 = Vecs.xy(line.getX1(), line.getY1());
		Vec x2y2 = Vecs.xy(line.getX2(), line.getY2());
		
		Vec pixels1 = dataSpace.dataToPixel(x1y1);
		Vec pixels2 = dataSpace.dataToPixel(x2y2);
		
		// With both axes linear or both log, the segment is straight in pixel space, so its two
		// endpoints are enough.
		if ((!xLog.get() && !yLog.get()) || (xLog.get() && yLog.get())) {
			
			points.add(pixels1);
			points.add(pixels2);
		}
		else if(xLog.get() && !yLog.get()) {
			// Note that this doesn't include any check to ensure that
			// the line is "going" the right way - moving from x1 to x2,
			// if x1 > x2, may go backwards.
			int N = Math.max(1, (int)(Vecs.distance(pixels1, pixels2) / 5.0));
			// N is raised until N+1 is a multiple of 3 only after the cap, so N can reach 101;
			// e.g. a 60 pixel segment gives 60/5 = 12, then 14 (15 = 3*5).
			if (N > 100) N = 100;
			for (;(N + 1)%3 != 0;N++);
			
			double linX0 = Math.pow(10, line.getX1());
			double linX1 = Math.pow(10, line.getX2());
			
			double y0 = line.getY1();
			double y1 = line.getY2();
			points.add(pixels1);
			// The loop runs from 0 to N inclusive, so the first sample repeats pixels1 and the
			// list holds N+2 points.
			for (int i = 0; i <= N; i++) {
				// Points are spaced evenly in linear x and then logged back, so the polyline
				// follows the curve a straight line in linear space makes on a log-x axis; e.g. x
				// from 0 to 2 (1 to 100) with N=2 gives log10(50.5) at the midpoint, about 1.70,
				// not 1.
				Vec linData = Vecs.xy(Math.log10(linX0 + (linX1 - linX0) * i / N), y0 + (y1 - y0) * i / N);
				points.add(dataSpace.dataToPixel(linData));
			}
		}
		else if(yLog.get() && !xLog.get()) {
			// Note that this doesn't include any check to ensure that
			// the line is "going" the right way - moving from y1 to y2,
			// if y1 > y2, may go backwards.
			int N = Math.max(1, (int)(Vecs.distance(pixels1, pixels2) / 5.0));
			// Here the multiple-of-3 rounding runs before the cap, so N never exceeds 100 but N+1
			// need not be a multiple of 3 once the cap applies.
			for (;(N + 1)%3 != 0;N++);
			if (N > 100) N = 100;
			
			double x0 = line.getX1();
			double x1 = line.getX2();
			double linY0 = Math.pow(10, line.getY1());
			double linY1 = Math.pow(10, line.getY2());
			points.add(pixels1);
			for (int i = 0; i <= N; i++) {
				Vec linData = Vecs.xy(x0 + (x1 - x0) * i / N, Math.log10(linY0 + (linY1 - linY0) * i / N));
				points.add(dataSpace.dataToPixel(linData));
			}
		}
		
		return points;
		
	}
	
	
	/**
	 * Draw the specified line, represented in logplot coordinates, 
	 * onto the graphics object in pixel space
	 * @param g2 graphics object
	 * @param line line to be drawn, in logplot coordinates
	 * @param dataSpace transform from data to pixels
	 */
	private void drawLine(Graphics2D g2, Line2D line, DataSpaceTransform dataSpace) {
		List<Vec> pixels = lineInPixels(line, dataSpace);
		
		Path2D.Double p = new Path2D.Double();
		
		Iterator<Vec> it = pixels.iterator();
		
		// lineInPixels always returns at least two points, so next() here cannot fail.
		Vec firstPix = it.next();
		p.moveTo(firstPix.x(), firstPix.y());
		while(it.hasNext()) {
			Vec pix = it.next();
			p.lineTo(pix.x(), pix.y());
		}
		
		g2.draw(p);
	}
	
	
	@Override
	public boolean clickWillSelect(PiecewiseLinearThreshold object, DataSpaceTransform dataSpace, int pixX, int pixY, Vec dataPt) {
		// Threshold set as do_not_edit should neither be moved nor selected
		if (object.features().hasMetadata(DO_NOT_EDIT)) {
			return false;
		}

		// Note that this version assumes the pixels are in log-plot data 'coordinates'.
		// Note that the start and end segments, whose slopes can be fixed to be up, down,
		// left or right (for data above, below, left or right of the elbow) cannot be 
		// selected in this way.
		Iterator<Double> xit = object.xIterator();
		Iterator<Double> yit = object.yIterator();
		
		Vec lastDataVec = null;
		while(xit.hasNext() && yit.hasNext()) {
			Vec dataVec = Vecs.xy(xit.next(), yit.next()); 
			
			// Has to be done in pixels because we may have fixed start/end regions
			Vec pixVec = dataSpace.dataToPixel(dataVec);

			// A point hit is tested before the segments, so a press near a vertex picks the vertex
			// rather than the line through it.
			double dist = Math.hypot(pixVec.x() - pixX, pixVec.y() - pixY);
			if(dist <= SELECTION_RADIUS_PIXELS) {
				// too close to current point
				return true;
			}
			
			if(lastDataVec != null) {
				// There should exist a last pixel from the drawing method
				// so we use the converter from there
				List<Vec> pixels = lineInPixels(new Line2D.Double(dataVec.x(), dataVec.y(), lastDataVec.x(), lastDataVec.y()), dataSpace);
				
				Iterator<Vec> pixit = pixels.iterator();
				
				Vec lastpix = pixit.next();

				while(pixit.hasNext()) {
					Vec pix = pixit.next();
					
					if (Vecs.distanceToSegmentRobust(pix, lastpix, Vecs.xy((double)pixX, (double)pixY)) <= SELECTION_RADIUS_PIXELS) {
						return true;
					}

					lastpix = pix;
				}
				
			}
			
			lastDataVec = dataVec;
		}
		
		// Now fixed start/end regions
		Vec dataVec;
		Vec pixVec;
		double dist;
		switch(object.beginDirection()) {
		default:
		break;
		case 1:
		{
			dataVec = Vecs.xy(object.xPoint(0), object.yPoint(0)); 
			pixVec = dataSpace.dataToPixel(dataVec);

			dist = Math.abs(pixX - pixVec.x());
			// Pixel y grows downward, so pixY greater than the point's y means below it on screen
			// for direction 1.
			if(dist < SELECTION_RADIUS_PIXELS && pixY > pixVec.y()) {
				// close to fixed line
				return true;
			}
		}
		break;
		case 2:
		{
			dataVec = Vecs.xy(object.xPoint(0), object.yPoint(0)); 
			pixVec = dataSpace.dataToPixel(dataVec);

			dist = Math.abs(pixX - pixVec.x());
			if(dist < SELECTION_RADIUS_PIXELS && pixY < pixVec.y()) {
				// close to fixed line
				return true;
			}
		}
		break;
		case 4:
		{
			dataVec = Vecs.xy(object.xPoint(0), object.yPoint(0)); 
			pixVec = dataSpace.dataToPixel(dataVec);

			dist = Math.abs(pixY - pixVec.y());
			if(dist < SELECTION_RADIUS_PIXELS && pixX > pixVec.x()) {
				// close to fixed line
				return true;
			}
		}
		break;
		case 8:
		{
			dataVec = Vecs.xy(object.xPoint(0), object.yPoint(0)); 
			pixVec = dataSpace.dataToPixel(dataVec);

			dist = Math.abs(pixY - pixVec.y());
			if(dist < SELECTION_RADIUS_PIXELS && pixX < pixVec.x()) {
				// close to fixed line
				return true;
			}
		}
		break;
		}
		switch(object.endDirection()) {
		default:
		break;
		case 1:
		{
			int i = object.size() - 1;
			dataVec = Vecs.xy(object.xPoint(i), object.yPoint(i)); 
			pixVec = dataSpace.dataToPixel(dataVec);

			dist = Math.abs(pixX - pixVec.x());
			// For the end region the same flag points the other way on screen, so the comparison
			// with pixY is flipped from the begin case.
			if(dist < SELECTION_RADIUS_PIXELS && pixY < pixVec.y()) {
				// close to fixed line
				return true;
			}
		}
		break;
		case 2:
		{
			int i = object.size() - 1;
			dataVec = Vecs.xy(object.xPoint(i), object.yPoint(i)); 
			pixVec = dataSpace.dataToPixel(dataVec);

			dist = Math.abs(pixX - pixVec.x());
			if(dist < SELECTION_RADIUS_PIXELS && pixY > pixVec.y()) {
				// close to fixed line
				return true;
			}
		}
		break;
		case 4:
		{
			int i = object.size() - 1;
			dataVec = Vecs.xy(object.xPoint(i), object.yPoint(i)); 
			pixVec = dataSpace.dataToPixel(dataVec);

			dist = Math.abs(pixY - pixVec.y());
			if(dist < SELECTION_RADIUS_PIXELS && pixX < pixVec.x()) {
				// close to fixed line
				return true;
			}
		}
		break;
		case 8:
		{
			int i = object.size() - 1;
			dataVec = Vecs.xy(object.xPoint(i), object.yPoint(i)); 
			pixVec = dataSpace.dataToPixel(dataVec);

			dist = Math.abs(pixY - pixVec.y());
			if(dist < SELECTION_RADIUS_PIXELS && pixX > pixVec.x()) {
				// close to fixed line
				return true;
			}
		}
		break;
		}
		
		// Not close to anything!
		return false;
	}

	
	@Override
	public PWLTS pressWillStartDrag(PiecewiseLinearThreshold object, DataSpaceTransform dataSpace, int pixX, int pixY, Vec dataPt) {
		// Threshold set as do_not_edit can't be moved
		if (object.features().hasMetadata(DO_NOT_EDIT)) {
			return null;
		}
		
		int i = 0;
		Iterator<Double> xit = object.xIterator();
		Iterator<Double> yit = object.yIterator();
		
		Vec lastDataVec = null;
		while(xit.hasNext() && yit.hasNext()) {
			Vec dataVec = Vecs.xy(xit.next(), yit.next());
			
			// Has to be done in pixels because we may have fixed start/end regions
			Vec pixVec = dataSpace.dataToPixel(dataVec);

			double dist = Math.hypot(pixVec.x() - pixX, pixVec.y() - pixY);
			// A press within SELECTION_RADIUS_PIXELS of a vertex drags that vertex; i counts
			// vertices here, and segment i runs from vertex i-1 to i.
			if(dist <= SELECTION_RADIUS_PIXELS) {
				// too close to current point to allow line drag
				return PWLTS.point(i);
			}
			
			if (lastDataVec != null) {
				// There should exist a last pixel (whether this is for log-space or linear-space)
				// from the drawing method so we use the converter from there
				List<Vec> pixels = lineInPixels(new Line2D.Double(dataVec.x(), dataVec.y(), lastDataVec.x(), lastDataVec.y()), dataSpace);
								
				Iterator<Vec> pixit = pixels.iterator();
				
				Vec lastpix = pixit.next();
				
				while(pixit.hasNext()) {
					Vec pix = pixit.next();
					if (Vecs.distanceToSegmentRobust(pix, lastpix, Vecs.xy((double)pixX, (double)pixY)) <= SELECTION_RADIUS_PIXELS) {
						// The fraction is worked out in linear data space, the same space
						// dragPartTo uses to solve for the moved end, so the pressed spot stays
						// under the cursor.
						Vec linData = logDataToLinData(dataPt);
						Vec linDataVec = logDataToLinData(lastDataVec);
						Vec linPrevData = logDataToLinData(dataVec);

						double distFromStart = Vecs.distanceToSegmentRobust(linDataVec, linPrevData, linData);
						// Pythagoras: the squared distance from the segment's start to the press
						// point, minus the squared perpendicular distance, leaves the squared
						// distance along the segment.
						double distToStart = Math.sqrt(Math.pow(Vecs.distance(linDataVec, linData), 2.0) - Math.pow(distFromStart, 2.0));
						System.out.println("Dragging line " + i + " fraction " + distToStart / Vecs.distance(linDataVec, linPrevData));
						// The fraction is measured from lastDataVec, the lower-index point i-1,
						// along the segment to point i, in linear space.
						return PWLTS.line(i, distToStart / Vecs.distance(linDataVec, linPrevData));
					}
					
					lastpix = pix;
				}
			}
			lastDataVec = dataVec;
			i++;
		}
		
		// Now fixed start/end regions
		Vec dataVec;
		Vec pixVec;
		double dist;
		switch(object.beginDirection()) {
		default:
		break;
		case 1:
		{
			dataVec = Vecs.xy(object.xPoint(0), object.yPoint(0)); 
			pixVec = dataSpace.dataToPixel(dataVec);

			dist = Math.abs(pixX - pixVec.x());
			if(dist < SELECTION_RADIUS_PIXELS && pixY > pixVec.y()) {
				// close to fixed line
				return PWLTS.line(0, 0);
			}
		}
		break;
		case 2:
		{
			dataVec = Vecs.xy(object.xPoint(0), object.yPoint(0)); 
			pixVec = dataSpace.dataToPixel(dataVec);

			dist = Math.abs(pixX - pixVec.x());
			if(dist < SELECTION_RADIUS_PIXELS && pixY < pixVec.y()) {
				// close to fixed line
				return PWLTS.line(0, 0);
			}
		}
		break;
		case 4:
		{
			dataVec = Vecs.xy(object.xPoint(0), object.yPoint(0)); 
			pixVec = dataSpace.dataToPixel(dataVec);

			dist = Math.abs(pixY - pixVec.y());
			if(dist < SELECTION_RADIUS_PIXELS && pixX > pixVec.x()) {
				// close to fixed line
				return PWLTS.line(0, 0);
			}
		}
		break;
		case 8:
		{
			dataVec = Vecs.xy(object.xPoint(0), object.yPoint(0)); 
			pixVec = dataSpace.dataToPixel(dataVec);

			dist = Math.abs(pixY - pixVec.y());
			if(dist < SELECTION_RADIUS_PIXELS && pixX < pixVec.x()) {
				// close to fixed line
				return PWLTS.line(0, 0);
			}
		}
		break;
		}
		switch(object.endDirection()) {
		default:
		break;
		case 1:
		{
			int j = object.size() - 1;
			dataVec = Vecs.xy(object.xPoint(j), object.yPoint(j)); 
			pixVec = dataSpace.dataToPixel(dataVec);

			dist = Math.abs(pixX - pixVec.x());
			if(dist < SELECTION_RADIUS_PIXELS && pixY < pixVec.y()) {
				// close to fixed line
				return PWLTS.line(object.size(), 0);
			}
		}
		break;
		case 2:
		{
			int j = object.size() - 1;
			dataVec = Vecs.xy(object.xPoint(j), object.yPoint(j)); 
			pixVec = dataSpace.dataToPixel(dataVec);

			dist = Math.abs(pixX - pixVec.x());
			if(dist < SELECTION_RADIUS_PIXELS && pixY > pixVec.y()) {
				// close to fixed line
				return PWLTS.line(object.size(), 0);
			}
		}
		break;
		case 4:
		{
			int j = object.size() - 1;
			dataVec = Vecs.xy(object.xPoint(j), object.yPoint(j)); 
			pixVec = dataSpace.dataToPixel(dataVec);

			dist = Math.abs(pixY - pixVec.y());
			if(dist < SELECTION_RADIUS_PIXELS && pixX < pixVec.x()) {
				// close to fixed line
				return PWLTS.line(object.size(), 0);
			}
		}
		break;
		case 8:
		{
			int j = object.size() - 1;
			dataVec = Vecs.xy(object.xPoint(j), object.yPoint(j)); 
			pixVec = dataSpace.dataToPixel(dataVec);

			dist = Math.abs(pixY - pixVec.y());
			if(dist < SELECTION_RADIUS_PIXELS && pixX > pixVec.x()) {
				// close to fixed line
				return PWLTS.line(object.size(), 0);
			}
		}
		break;
		}

		// Not close to anything!
		return null;
	}
	
	@Override
	public void dragPartTo(PiecewiseLinearThreshold object, PWLTS part,	DataSpaceTransform dataSpace, int pixX, int pixY, Vec dataPt) {
		
		// A line index of 0 or size() marks the fixed begin or end region set up by
		// pressWillStartDrag; only the endpoint's free coordinate moves along the fixed direction.
		if (part.isLine() && part.index == 0) {
			// Special case, drag the end point along the axis
			part = PWLTS.point(0);

			switch (object.beginDirection()) {
			default:
			break;
			case 1:
			case 2:
				// Directions 1 and 2 are vertical regions, so only x can follow the cursor; 4 and
				// 8 are horizontal, so only y.
				object.setX(0, dataPt.x());
				break;
			case 4:
			case 8:
				object.setY(0, dataPt.y());
				break;
			}
			
		}
		else if (part.isLine() && part.index == object.size()) {
			// Special case, drag the end point along the axis
			part = PWLTS.point(object.size() - 1);
			
			switch(object.endDirection()) {
			default:
			break;
			case 1:
			case 2:
				object.setX(object.size() - 1, dataPt.x());
				break;
			case 4:
			case 8:
				object.setY(object.size() - 1, dataPt.y());
				break;
			}
		}
		else if(part.isLine()) {
			// Move whichever point is nearer to the pressed down position
			// the number of tries here indicates whether we successfully moved to the left/right
			// or up/down, or neither.			
			boolean leftToRightFirst = part.fraction < 0.5;
			for (int numTries = 0; numTries < 2; numTries++) {
				if (leftToRightFirst) {
					// left of line
					Vec leftPtLin = logDataToLinData(Vecs.xy(object.xPoint(part.index), object.yPoint(part.index)));
					Vec selectedPtLin = logDataToLinData(dataPt);
					// Solves dataPt = P * left + (1-P) * right 
					Vec rightPtLin = linDataToLogData(Vecs.xy(
							(selectedPtLin.x() - leftPtLin.x() * part.fraction) / (1.0 - part.fraction),
							(selectedPtLin.y() - leftPtLin.y() * part.fraction) / (1.0 - part.fraction)
					));
					
					// Optionally handle improper values by fixing point at end
					if (Double.isFinite(rightPtLin.x()) && Double.isFinite(rightPtLin.y())) {
						object.setX(part.index - 1, rightPtLin.x());
						object.setY(part.index - 1, rightPtLin.y());
						part = PWLTS.point(part.index - 1);
						break;
					}
					
				}
				else {
					// right of line
					Vec rightPtLin = logDataToLinData(Vecs.xy(object.xPoint(part.index - 1), object.yPoint(part.index - 1)));
					Vec selectedPtLin = logDataToLinData(dataPt);
					// Solves dataPt = P * left + (1-P) * right 
					Vec leftPtLin = linDataToLogData(Vecs.xy(
							(selectedPtLin.x() - rightPtLin.x() * (1.0 - part.fraction)) / (part.fraction),
							(selectedPtLin.y() - rightPtLin.y() * (1.0 - part.fraction)) / (part.fraction)
					));
					
					// Optionally handle improper values by fixing point at end
					if (Double.isFinite(leftPtLin.x()) && Double.isFinite(leftPtLin.y())) {
						object.setX(part.index, leftPtLin.x());
						object.setY(part.index, leftPtLin.y());
						part = PWLTS.point(part.index);
						break;
					}
				}
				
				// Try again in other direction
				leftToRightFirst = !leftToRightFirst;
			}

		}
		else {
			// Move the point
			object.setX(part.index, dataPt.x());
			object.setY(part.index, dataPt.y());
		}
		
		// Propagation must run after the move so each neighbour is compared with the point's new
		// position.
		if (part.isPoint()) {
			// Then propagate the change to neighbouring points, as constrained
			// by the movement freedom flags (1, 2, 4, 8) of each segment
					for (int j = part.index - 1; j >= 0; j--) {
						double left_x = object.xPoint(j);
						double left_y = object.yPoint(j);
						double right_x = object.xPoint(j+1);
						double right_y = object.yPoint(j+1);

						int freedom = object.movementFreedom(j);
						boolean moveY = false;
						boolean moveX = false;

						// Bits 1 and 2 allow a rise or fall in y along the segment, bits 8 and 4 a
						// rise or fall in x; a clear bit forbids that step.
						if (left_y > right_y && (freedom & 2) == 0) {
							moveY = true;
							left_y = right_y;
						}

						if (left_y < right_y && (freedom & 1) == 0) {
							moveY = true;
							left_y = right_y;
						}

						if (left_x < right_x && (freedom & 8) == 0) {
							moveX = true;
							left_x = right_x;
						}

						if (left_x > right_x && (freedom & 4) == 0) {
							moveX = true;
							left_x = right_x;
						}

						// The outer point is set to the inner one's coordinate, so the segment
						// goes flat in that axis rather than reversing.
						if (moveX) object.setX(j, right_x);
						if (moveY) object.setY(j, right_y);
					}
					
					// This runs after the lower-index pass, using movementFreedom(j-1) for the
					// segment between j-1 and j.
					for (int j = part.index + 1; j < object.size(); j++) {
						double left_x = object.xPoint(j-1);
						double left_y = object.yPoint(j-1);
						double right_x = object.xPoint(j);
						double right_y = object.yPoint(j);

						int freedom = object.movementFreedom(j-1);
						boolean moveY = false;
						boolean moveX = false;

						if (left_y > right_y && (freedom & 2) == 0) {
							moveY = true;
							right_y = left_y;
						}

						if (left_y < right_y && (freedom & 1) == 0) {
							moveY = true;
							right_y = left_y;
						}

						if (left_x < right_x && (freedom & 8) == 0) {
							moveX = true;
							right_x = left_x;
						}

						if (left_x > right_x && (freedom & 4) == 0) {
							moveX = true;
							right_x = left_x;
						}

						if (moveX) object.setX(j, right_x);
						if (moveY) object.setY(j, right_y);
					}
		}
	}

	@Override
	public void copy(PiecewiseLinearThreshold src,
			PiecewiseLinearThreshold dest) {
		// Holding the Props lock over the whole loop makes all the point changes go through as one
		// batch.
		Props.acquire();
		try {
			// Only the point values are copied; dest is assumed to have at least src.size()
			// points, and its freedoms and directions stay unchanged.
			for (int i = 0; i < src.size(); i++) {
				dest.setX(i, src.xPoint(i));
				dest.setY(i, src.yPoint(i));
			}
		} catch (InvalidValueException e) {
			// Do nothing - hopefully everything bad will be handled when it
			// occurs
		} finally {
			Props.release();
		}
	}

	@Override
	public PiecewiseLinearThreshold copy(PiecewiseLinearThreshold object) {
		// A threshold of n points has n-1 segments, each with its own freedom flags; size() of 0
		// would give a negative array size.
		int[] segFreedoms = new int[object.size() - 1];
		for (int i = 0; i < segFreedoms.length; i++) {
			segFreedoms[i] = object.movementFreedom(i);
		}
		PiecewiseLinearThresholdDefault newObject = new PiecewiseLinearThresholdDefault(
				segFreedoms, object.beginDirection(), object.endDirection());
		for (int i = 0; i < object.size(); i++) {
			newObject.setX(i, object.xPoint(i));
			newObject.setY(i, object.yPoint(i));
		}
		return newObject;
	}

	@Override
	public boolean checkBounds(PiecewiseLinearThreshold object,
			DataSpaceTransform dataSpace, Rectangle visiblePixelBounds,
			int marginPixels, boolean fixNow) {

		// Get current used space in pixels
		int minX = Integer.MAX_VALUE;
		// Pixel y grows downward, so minY is the highest point on screen.
		int minY = Integer.MAX_VALUE; // min y is max actually due to axis
										// conversion
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE; // min y is min actually due to axis
										// conversion

		Iterator<Double> xit = object.xIterator();
		Iterator<Double> yit = object.yIterator();
		
		while (xit.hasNext() && yit.hasNext()) {
			Vec xyPt = Vecs.xy(xit.next(), yit.next());
			Vec pixels = dataSpace.dataToPixel(xyPt);
			minX = Math.min(minX, (int) pixels.x());
			maxX = Math.max(maxX, (int) pixels.x());
			minY = Math.min(minY, (int) pixels.y());
			maxY = Math.max(maxY, (int) pixels.y());
		}
		
		
		// Ignore border margin for now		
		Rectangle fullPixelBounds = new Rectangle(minX, minY, Math.max(maxX - minX, 1), Math.max(maxY - minY, 1));
		
		if (visiblePixelBounds.contains(fullPixelBounds)) {
			return true;
		}
		else {
			if (fixNow) {
				// scale/translate full pixel bounds to fit inside the visiblePixelBounds.
				Rectangle targetBounds = fullPixelBounds;
				Rectangle originalBounds = visiblePixelBounds;
	
				// The 5 pixel pad on each side keeps the mapped points slightly inside the visible
				// bounds rather than on the edge.
				targetBounds.x -= 5;
				targetBounds.y -= 5;
				targetBounds.width += 10;
				targetBounds.height += 10;
	
				Props.acquire();
				try {
					for (int i = 0; i < object.size(); i++) {
						Vec pixels = dataSpace.dataToPixel(Vecs.xy(object.xPoint(i), object.yPoint(i)));
						double initX = pixels.x();
						double initY = pixels.y();
						
						// Each point's pixel position inside the padded bounds is scaled linearly
						// into the visible bounds; e.g. target x 0..110, visible x 0..55, a point
						// at 110 maps to 55.
						Vec transformedVals = dataSpace.pixelToData((int)((initX-targetBounds.x)/targetBounds.width*originalBounds.width+originalBounds.x),
													   (int)((initY-targetBounds.y)/targetBounds.height*originalBounds.height+originalBounds.y));
						object.setX(i, transformedVals.x());
						object.setY(i, transformedVals.y());
					}
				} finally {
					Props.release();
				}
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public String outsideBoundsString(PiecewiseLinearThreshold dataMarker) {
		return "Click to move threshold into view.";
	}
	
	
}
