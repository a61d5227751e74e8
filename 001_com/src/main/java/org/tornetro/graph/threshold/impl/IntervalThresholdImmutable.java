package org.tornetro.graph.threshold.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.threshold.IntervalThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.immutable.impl.PropImmutable;

/**
 * {@link IntervalThreshold} whose values cannot be changed (for example a
 * result of an analysis)
 */
public class IntervalThresholdImmutable extends BeanDefault implements IntervalThreshold {

	private final Prop<String> name;
	private final Prop<Integer> axis;
	private final Prop<Double> minVal;
	private final Prop<Double> maxVal;

	/**
	 * @param axis 0 for x, 1 for y
	 */
	public IntervalThresholdImmutable(String name, double minVal, double maxVal, int axis) {
		this.name = addProp(PropImmutable.create(String.class, "name", name));
		this.minVal = addProp(PropImmutable.create(Double.class, "minVal", minVal));
		this.maxVal = addProp(PropImmutable.create(Double.class, "maxVal", maxVal));
		this.axis = addProp(PropImmutable.create(Integer.class, "axis", axis));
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
