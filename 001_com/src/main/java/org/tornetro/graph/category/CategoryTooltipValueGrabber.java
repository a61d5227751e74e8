package org.tornetro.graph.category;

import org.tornetro.vector.Vec;

/**
 * Callers must handle a null result, meaning no tooltip values.
 */
public interface CategoryTooltipValueGrabber {

	/**
	 * Values to show in a tooltip for particular keys and points
	 * 
	 * @param a
	 * @param b
	 * @param point
	 * @return values, or null if not possible
	 */
	public Iterable<Object> values(Object a, Object b, Vec point);

}
