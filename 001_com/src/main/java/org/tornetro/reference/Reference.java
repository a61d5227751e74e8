package org.tornetro.reference;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;

/**
 * Bean referring to a value through a prop, for views to show and edit; a change of the
 * value is a change of the reference
 * 
 * @param <T> the type of value
 */
public interface Reference<T> extends Bean {

	/**
	 * @return the prop holding the value
	 */
	public Prop<T> value();

}
