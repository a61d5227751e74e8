/*
 * Holds a named interval whose props are all created immutable and registered with the bean. They
 * can be read like those of the editable interval but keep their constructor values.
 */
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

	/**
	 * Each field is set once, in the only constructor, and holds an immutable prop.
	 */
	private final Prop<String> name;
	private final Prop<Integer> axis;
	private final Prop<Double> val1;
	private final Prop<Double> val2;
	private final Prop<Double> minVal;
	private final Prop<Double> maxVal;

	/**
	 * @param axis 0 for x, 1 for y
	 */
	public IntervalThresholdImmutable(String name, double val1, double val2, int axis) {
		this.name = addProp(PropImmutable.create(String.class, "name", name));
		this.val1 = addProp(PropImmutable.create(Double.class, "val1", val1));
		this.val2 = addProp(PropImmutable.create(Double.class, "val2", val2));
		// The lesser and greater ends are computed once here, not as derived props, since the ends
		// never change; val1 = 5 and val2 = 2 give minVal 2 and maxVal 5.
		this.minVal = addProp(PropImmutable.create(Double.class, "minVal", Math.min(val1, val2)));
		this.maxVal = addProp(PropImmutable.create(Double.class, "maxVal", Math.max(val1, val2)));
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
	public Prop<Double> val1() {
		return val1;
	}

	@Override
	public Prop<Double> val2() {
		return val2;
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
