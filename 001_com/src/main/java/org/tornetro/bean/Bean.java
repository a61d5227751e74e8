package org.tornetro.bean;

import org.tornetro.properties.change.Changeable;

/**
 * An object whose state is held in {@link org.tornetro.properties.Prop}s; a change of any of
 * its props is a change of the bean
 */
public interface Bean extends Changeable {

	/**
	 * Narrows the return type so callers can add and list props without a cast.
	 */
	@Override
	public BeanFeatures features();

}
