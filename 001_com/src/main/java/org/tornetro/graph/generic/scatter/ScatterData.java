/*
 * Describes one plotted series that the scatter exporters read. It gives its points in data
 * coordinates through data(), its identifier, and styling such as color, stroke and whether lines
 * and points are shown. pixels takes a DataSpaceTransform to give the points for drawing.
 */
package org.tornetro.graph.generic.scatter;

import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.generic.view.PointStamp;
import org.tornetro.properties.change.Immutable;
import org.tornetro.vector.Vec;

/**
 * Data point series for ScatterGraph
 *
 * @param <T> identifier for data point series
 */
public interface ScatterData<T extends Comparable<T>> extends Immutable {

	public abstract boolean xStrictlyIncreasing();

	public abstract Rectangle2D bounds();

	public abstract boolean showLines();

	public abstract boolean showPoints();

	public abstract Stroke stroke();

	public abstract Color color();

	public abstract PointStamp<? super T> stamp();

	public abstract Iterable<Vec> data();

	public abstract Iterable<Vec> pixels(DataSpaceTransform transform);

	public abstract int size();

	public abstract T id();

}
