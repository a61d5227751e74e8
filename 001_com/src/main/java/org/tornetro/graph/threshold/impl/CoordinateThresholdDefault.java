package org.tornetro.graph.threshold.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.threshold.CoordinateThreshold;
import org.tornetro.properties.Prop;

/**
 * Default {@link CoordinateThreshold}, with an editable value
 */
public class CoordinateThresholdDefault extends BeanDefault implements CoordinateThreshold {

	private final Prop<String> name;
	private final Prop<Integer> axis;
	private final Prop<Boolean> minimum;
	private final Prop<Double> value;

	public CoordinateThresholdDefault() {
		this("Threshold", 1, true, 0.0);
	}

	/**
	 * @param axis 0 for x, 1 for y
	 * @param minimum true if the value is a minimum, false for a maximum
	 */
	public CoordinateThresholdDefault(String name, int axis, boolean minimum, double value) {
		this.name = editable("name", name);
		this.axis = editable("axis", axis);
		this.minimum = editable("minimum", minimum);
		this.value = editable("value", value);
	}

	@Override
	public Prop<String> name() {
		return name;
	}

	@Override
	public Prop<Integer> axis() {
		return axis;
	}

	@Override
	public Prop<Boolean> minimum() {
		return minimum;
	}

	@Override
	public Prop<Double> value() {
		return value;
	}

}
