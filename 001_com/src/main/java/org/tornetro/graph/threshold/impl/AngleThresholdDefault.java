/*
 * Holds a name and an angle in degrees as bean props, so both can be edited and observed like any
 * other prop; when a value processor is given, the angle is routed through it.
 */
package org.tornetro.graph.threshold.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.threshold.AngleThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.values.ValueProcessor;

/**
 * Default {@link AngleThreshold}, with an editable angle
 */
public class AngleThresholdDefault extends BeanDefault implements AngleThreshold {

	private final Prop<String> name;
	private final Prop<Double> angleInDegrees;

	public AngleThresholdDefault() {
		// Defaults to the name "Angle" at 0 degrees, which is along the positive x axis.
		this("Angle", 0.0);
	}

	public AngleThresholdDefault(String name, double angleInDegrees) {
		this(name, angleInDegrees, null);
	}

	/**
	 * @param processor checks the angles set, or null to accept any
	 */
	public AngleThresholdDefault(String name, double angleInDegrees, ValueProcessor<Double> processor) {
		this.name = editable("name", name);
		this.angleInDegrees = processor == null ? editable("angleInDegrees", angleInDegrees)
				: create("angleInDegrees", angleInDegrees, processor);
	}

	@Override
	public Prop<String> name() {
		return name;
	}

	@Override
	public Prop<Double> angleInDegrees() {
		return angleInDegrees;
	}

}
