package org.tornetro.reference.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;

/**
 * {@link Reference} to the value of a given prop
 * 
 * @param <T> the type of value
 */
public class ReferenceDefault<T> extends BeanDefault implements Reference<T> {

	private final Prop<T> value;

	/**
	 * @param value the prop holding the value
	 */
	public ReferenceDefault(Prop<T> value) {
		// Adding the prop to this bean is what makes a change of its value a change of the
		// reference. The field keeps what addProp returns.
		this.value = addProp(value);
	}

	/**
	 * @param value the prop holding the value; its type is taken from where the reference is
	 *            used, so a prop of unknown type (as from a map of props) can be referred to
	 * @return a reference to it
	 */
	@SuppressWarnings("unchecked")
	public static <T> ReferenceDefault<T> create(Prop<?> value) {
		// Nothing checks that the prop holds T. A wrong T only shows where a value is used as T.
		return new ReferenceDefault<T>((Prop<T>) value);
	}

	@Override
	public Prop<T> value() {
		return value;
	}
}
