package org.tornetro.graph.threshold;

import org.tornetro.bean.Bean;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Named;
import org.tornetro.transformer.PathStep;

/**
 * Threshold at a value of one coordinate (axis 0: x, axis 1: y), as a
 * minimum or a maximum.
 */
public interface CoordinateThreshold extends Bean, Named {

	/**
	 * Same prop name, "value", as CoordinateThresholdDefault creates, so both refer to one prop.
	 */
	public static final PropName<Double> VALUE = PropName.create(Double.class, "value");

	/** Path from a threshold to its value */
	public static final PathStep<CoordinateThreshold, Double> toIntensityThreshold = new PathStep<CoordinateThreshold, Double>() {
		@Override
		public Prop<Double> transform(CoordinateThreshold base) {
			return base.value();
		}
	};

	/** @return the axis of the coordinate: 0 for x, 1 for y */
	public Prop<Integer> axis();

	/** @return true if the value is a minimum, false for a maximum */
	public Prop<Boolean> minimum();

	/**
	 * Position on the axis in data units; CoordinateThresholdMover reads and sets it.
	 */
	public Prop<Double> value();

}
