package org.tornetro.graph.threshold;

import org.tornetro.bean.Bean;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;

/**
 * Threshold on the distance of a point from the origin.
 */
public interface RadiusThreshold extends Bean {

	public static final PropName<Double> RADIUS = PropName.create(Double.class, "radius");

	public Prop<String> name();

	public Prop<Double> radius();

}
