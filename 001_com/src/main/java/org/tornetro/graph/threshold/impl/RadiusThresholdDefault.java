/*
 * Holds a radius threshold's name and radius as editable props, defaulting to "Radius" and 0.0.
 */
package org.tornetro.graph.threshold.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.threshold.RadiusThreshold;
import org.tornetro.properties.Prop;

/**
 * Default {@link RadiusThreshold}, with an editable radius
 */
public class RadiusThresholdDefault extends BeanDefault implements RadiusThreshold {

	private final Prop<String> name;
	private final Prop<Double> radius;

	public RadiusThresholdDefault() {
		this("Radius", 0.0);
	}

	/**
	 * The getters return these same prop objects, so setting one through them changes this
	 * threshold.
	 */
	public RadiusThresholdDefault(String name, double radius) {
		this.name = editable("name", name);
		this.radius = editable("radius", radius);
	}

	@Override
	public Prop<String> name() {
		return name;
	}

	@Override
	public Prop<Double> radius() {
		return radius;
	}

}
