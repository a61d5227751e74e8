package org.tornetro.graph.generic;

import org.tornetro.vector.Vec;

/**
 * Interface to some object that transforms between data and pixel space
 * 
 */
public interface DataSpaceTransform {

	/**
	 * Maps pixel coordinates to the matching point in data space.
	 */
	public Vec pixelToData(double x, double y);

	public Vec dataToPixel(Vec v);

}
