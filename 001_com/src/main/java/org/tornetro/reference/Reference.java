package org.tornetro.reference;

import org.tornetro.properties.Prop;

/**
 * Refers to a value through a prop, for views to show and edit
 * 
 * @param <T> the type of value
 */
public interface Reference<T> {

	/**
	 * @return the prop holding the value
	 */
	public Prop<T> value();

}
