package org.tornetro.properties.set.impl;

import org.tornetro.collection.CSet;
import org.tornetro.collection.impl.CSetDefault;
import org.tornetro.name.PropName;
import org.tornetro.properties.impl.PropDefault;
import org.tornetro.properties.set.SetProp;
import org.tornetro.properties.values.ValueProcessor;
import org.tornetro.properties.values.impl.AcceptProcessor;

/**
 * Default {@link SetProp}
 * 
 * @param <T> the element type
 */
public class SetPropDefault<T> extends PropDefault<CSet<T>> implements SetProp<T> {

	/**
	 * @param name the name
	 * @param value the initial set
	 * @param processor decides what happens to set values
	 */
	public SetPropDefault(PropName<CSet<T>> name, CSet<T> value, ValueProcessor<CSet<T>> processor) {
		super(name, value, processor);
	}

	/**
	 * The raw cast is needed because CSet.class cannot carry T; package-private so subclasses name
	 * their sets the same way.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <T> PropName<CSet<T>> name(String name) {
		return (PropName<CSet<T>>) (PropName) PropName.create(CSet.class, name);
	}

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @return a prop holding a new empty set
	 */
	public static <T> SetPropDefault<T> create(Class<T> clazz, String name) {
		// Each call makes a fresh empty set, so props made this way never share one.
		return create(clazz, name, new CSetDefault<T>());
	}

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @param set the set
	 * @return a prop holding the set
	 */
	public static <T> SetPropDefault<T> create(Class<T> clazz, String name, CSet<T> set) {
		// Values set are accepted as they are.
		return new SetPropDefault<T>(SetPropDefault.<T>name(name), set, AcceptProcessor.<CSet<T>>get());
	}
}
