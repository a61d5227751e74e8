package org.tornetro.graph.threshold;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;

/**
 * Interval of one coordinate (axis 0: x, axis 1: y), from minVal to maxVal.
 */
public interface IntervalThreshold extends Bean {

	public Prop<String> name();

	/** @return the axis of the coordinate: 0 for x, 1 for y */
	public Prop<Integer> axis();

	public Prop<Double> minVal();

	public Prop<Double> maxVal();

}
