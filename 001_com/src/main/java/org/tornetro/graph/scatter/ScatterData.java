package org.tornetro.graph.scatter;

import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.view.PointStamp;
import org.tornetro.properties.change.Immutable;
import org.tornetro.vector.Vec;

/**
 * ScatterData represents a single
 * set of data to be shown in a 
 * XY-plot that has a specific
 * plotting style.
 * <p>
 * {@link Immutable}.  If a different scatter graph
 * is wanted, just have new {@link ScatterData}
 * objects.
 * 
 */
public interface ScatterData extends Immutable
{
	/**
	 * @return Bounds covered by the graph, in data coordinates,
	 * or null for no data
	 */
	Rectangle2D bounds();
	
	/**
	 * @return True iff lines should be shown
	 */
	boolean showLines();
	
	/**
	 * @return Stroke to use for the lines
	 */
	Stroke stroke();
	
	/**
	 * @return Color to draw in
	 */
	Color color();
	
	/**
	 * @return True iff points should be shown
	 */
	boolean showPoints();
	
	/**
	 * @return {@link PointStamp} to use for points
	 */
	PointStamp stamp();
	
	/**
	 * @return Data points in data coordinates
	 */
	Iterable<Vec> data();
	
	/**
	 * @param transform Transform to use
	 * @return Iterable over the data, in pixel units
	 */
	Iterable<Vec> pixels(DataSpaceTransform transform);
	
	/**
	 * @return Size of data set
	 */
	int size();
	
	/**
	 * Some data sets may have an ID guaranteed to identify them
	 * @return ID of this set, or null if not available
	 */
	Integer id();
}
