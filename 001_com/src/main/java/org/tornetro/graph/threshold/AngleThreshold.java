package org.tornetro.graph.threshold;

import org.tornetro.bean.Bean;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Named;

/**
 * Threshold on the angle of a point seen from the origin, in degrees from the
 * x axis.
 */
public interface AngleThreshold extends Bean, Named {

	/**
	 * Same prop name, "angleInDegrees", as AngleThresholdDefault creates.
	 */
	public static final PropName<Double> ANGLE_IN_DEGREES = PropName.create(Double.class, "angleInDegrees");

	public Prop<Double> angleInDegrees();

}
