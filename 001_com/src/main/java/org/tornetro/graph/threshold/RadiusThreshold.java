package org.tornetro.graph.threshold;

import org.tornetro.bean.Bean;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Named;

/**
 * Threshold on the distance of a point from the origin.
 */
public interface RadiusThreshold extends Bean, Named {

	/**
	 * Prop name for radius(); the distance is from the data origin (0, 0).
	 */
	public static final PropName<Double> RADIUS = PropName.create(Double.class, "radius");

	public Prop<Double> radius();

}
