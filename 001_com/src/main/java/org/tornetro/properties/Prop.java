package org.tornetro.properties;

import org.tornetro.info.PropEditability;
import org.tornetro.name.PropName;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.exception.InvalidValueException;
import org.tornetro.properties.exception.ReadOnlyException;

/**
 * A named, typed, observable value, usually one of the properties of a bean
 * 
 * @param <T> the type of value
 */
public interface Prop<T> extends Changeable {

	/**
	 * @return the current value
	 */
	public T get();

	/**
	 * Set the value, through the prop's value processor
	 * 
	 * @param value the new value
	 * @throws InvalidValueException if the value is refused
	 * @throws ReadOnlyException if the prop cannot be set
	 */
	public void set(T value) throws InvalidValueException, ReadOnlyException;

	/**
	 * @return the name of the prop
	 */
	public PropName<T> getName();

	/**
	 * @return whether the value can be set
	 */
	public PropEditability getEditability();

}
