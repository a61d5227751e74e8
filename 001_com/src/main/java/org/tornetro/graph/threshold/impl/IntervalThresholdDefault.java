package org.tornetro.graph.threshold.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.threshold.IntervalThreshold;
import org.tornetro.properties.Prop;

/**
 * Default {@link IntervalThreshold}, with editable limits
 */
public class IntervalThresholdDefault extends BeanDefault implements IntervalThreshold {

	private final Prop<String> name;
	private final Prop<Integer> axis;
	private final Prop<Double> minVal;
	private final Prop<Double> maxVal;

	/**
	 * @param axis 0 for x, 1 for y
	 */
	public IntervalThresholdDefault(String name, double minVal, double maxVal, int axis) {
		this.name = editable("name", name);
		this.minVal = editable("minVal", minVal);
		this.maxVal = editable("maxVal", maxVal);
		this.axis = editable("axis", axis);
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
	public Prop<Double> minVal() {
		return minVal;
	}

	@Override
	public Prop<Double> maxVal() {
		return maxVal;
	}

}
