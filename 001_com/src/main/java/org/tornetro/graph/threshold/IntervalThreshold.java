package org.tornetro.graph.threshold;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Named;

/**
 * Interval of one coordinate (axis 0: x, axis 1: y), between the values val1
 * and val2; minVal and maxVal are the lesser and the greater of them.
 */
public interface IntervalThreshold extends Bean, Named {

	/** @return the axis of the coordinate: 0 for x, 1 for y */
	public Prop<Integer> axis();

	/** @return one end of the interval */
	public Prop<Double> val1();

	/** @return the other end of the interval */
	public Prop<Double> val2();

	/** @return the lesser of val1 and val2 */
	public Prop<Double> minVal();

	/** @return the greater of val1 and val2 */
	public Prop<Double> maxVal();

}
