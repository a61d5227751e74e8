/*
 * Stores a named horizontal threshold as bean props. The two ends and the level are editable, and
 * the lesser and greater ends are derived props that follow them.
 */
package org.tornetro.graph.threshold.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.DoubleExtremumCalculation;

/**
 * Default {@link HThreshold}, with editable ends and level
 */
public class HThresholdDefault extends BeanDefault implements HThreshold {

	private final Prop<String> name;
	private final Prop<Double> x1;
	private final Prop<Double> x2;
	private final Prop<Double> y;
	private final Prop<Double> minX;
	private final Prop<Double> maxX;

	public HThresholdDefault() {
		// Defaults to a range from 0 to 1 at level 0.5.
		this("Threshold", 0.0, 1.0, 0.5);
	}

	public HThresholdDefault(String name, double x1, double x2, double y) {
		this.name = editable("name", name);
		this.x1 = editable("x1", x1);
		this.x2 = editable("x2", x2);
		this.y = editable("y", y);
		// Built from x1 and x2, so those must be assigned first. With x1 = 3 and x2 = 1, minX is 1
		// and maxX is 3, and both update when either end is set.
		minX = listCalculated(Double.class, "minX", DoubleExtremumCalculation.min(), this.x1, this.x2);
		maxX = listCalculated(Double.class, "maxX", DoubleExtremumCalculation.max(), this.x1, this.x2);
		// Only the two derived props carry this metadata key.
		minX.features().putMetadata("OMIT_FROM_TABLE_ROW_VIEW");
		maxX.features().putMetadata("OMIT_FROM_TABLE_ROW_VIEW");
	}

	@Override
	public Prop<String> name() {
		return name;
	}

	@Override
	public Prop<Double> x1() {
		return x1;
	}

	@Override
	public Prop<Double> x2() {
		return x2;
	}

	@Override
	public Prop<Double> y() {
		return y;
	}

	@Override
	public Prop<Double> minX() {
		return minX;
	}

	@Override
	public Prop<Double> maxX() {
		return maxX;
	}

}
