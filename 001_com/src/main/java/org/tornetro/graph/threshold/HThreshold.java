package org.tornetro.graph.threshold;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Named;

/**
 * Horizontal threshold: a level y over the x range from x1 to x2 (for
 * example a melt peak region).
 */
public interface HThreshold extends Bean, Named {

	/** @return one end of the x range */
	public Prop<Double> x1();

	/** @return the other end of the x range */
	public Prop<Double> x2();

	/** @return the level */
	public Prop<Double> y();

	/** @return the lesser of x1 and x2 */
	public Prop<Double> minX();

	/** @return the greater of x1 and x2 */
	public Prop<Double> maxX();

}
