/*
 * Stores a named interval on one axis as bean props. The name, the axis and both ends are
 * editable, and minVal and maxVal are derived from the ends, so they follow every change to val1
 * or val2.
 */
package org.tornetro.graph.threshold.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.threshold.IntervalThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.DoubleExtremumCalculation;

/**
 * Default {@link IntervalThreshold}, with editable ends
 */
public class IntervalThresholdDefault extends BeanDefault implements IntervalThreshold {

	private final Prop<String> name;
	private final Prop<Integer> axis;
	private final Prop<Double> val1;
	private final Prop<Double> val2;
	private final Prop<Double> minVal;
	private final Prop<Double> maxVal;

	public IntervalThresholdDefault() {
		// Defaults to the interval from 0 to 1 on axis 0 (x); in this constructor the axis comes
		// last.
		this("Interval", 0.0, 1.0, 0);
	}

	/**
	 * @param axis 0 for x, 1 for y
	 */
	public IntervalThresholdDefault(String name, double val1, double val2, int axis) {
		this.name = editable("name", name);
		this.val1 = editable("val1", val1);
		this.val2 = editable("val2", val2);
		this.axis = editable("axis", axis);
		// Built from val1 and val2, so those must be assigned first; with val1 = 4 and val2 = -2,
		// minVal is -2 and maxVal is 4.
		minVal = listCalculated(Double.class, "minVal", DoubleExtremumCalculation.min(), this.val1, this.val2);
		maxVal = listCalculated(Double.class, "maxVal", DoubleExtremumCalculation.max(), this.val1, this.val2);
		minVal.features().putMetadata("OMIT_FROM_TABLE_ROW_VIEW");
		maxVal.features().putMetadata("OMIT_FROM_TABLE_ROW_VIEW");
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
