package org.tornetro.curve;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

/**
 * Something with a curve, as a list of points
 */
public interface HasCurve
{
	/**
	 * @return the curve
	 */
	public Prop<CList<Vec>> curve();
}
