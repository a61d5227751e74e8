package org.tornetro.graph.generic.threshold;

import java.util.Iterator;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Named;

/**
 * Threshold drawn as a line through points, in order, with a ray at each end.
 * <p>
 * The movement freedom of a segment (between points i and i + 1) has the bits
 * 1: point i may lie below point i + 1, 2: above, 4: right of it, 8: left of
 * it. The directions of the end rays are 1 (down from the first point, up
 * from the last), 2 (up from the first, down from the last), 4 (right from
 * the first, left from the last) or 8 (left from the first, right from the
 * last); 0 for no ray.
 */
public interface PiecewiseLinearThreshold extends Bean, Named {

	/** @return number of points */
	public int size();

	/**
	 * x of point i; points are indexed from 0 to size() - 1.
	 */
	public double xPoint(int i);

	/**
	 * y of point i; points are indexed from 0 to size() - 1.
	 */
	public double yPoint(int i);

	/** Moves point i to x, the other points staying where they are */
	public void setX(int i, double x);

	/** Moves point i to y, the other points staying where they are */
	public void setY(int i, double y);

	/**
	 * x of each point in order, from point 0.
	 */
	public Iterator<Double> xIterator();

	public Iterator<Double> yIterator();

	/** @return movement freedom of the segment from point i to point i + 1 */
	public int movementFreedom(int i);

	/**
	 * Direction code of the ray before the first point: 1, 2, 4 or 8, or 0 for no ray.
	 */
	public int beginDirection();

	/**
	 * Direction code of the ray after the last point, read as given above.
	 */
	public int endDirection();

	/** @return the prop that gives the x of point i (see the implementation) */
	public Prop<Double> xRaw(int i);

	/** @return the prop that gives the y of point i (see the implementation) */
	public Prop<Double> yRaw(int i);

}
