package org.tornetro.properties.values;

import org.tornetro.info.PropEditability;
import org.tornetro.properties.exception.InvalidValueException;
import org.tornetro.properties.exception.ReadOnlyException;

/**
 * Decides what a prop does with a value it is set to: accept it, change it, or refuse it
 * 
 * @param <T> the type of value
 */
public interface ValueProcessor<T> {

	/**
	 * @param value the value being set
	 * @return the value to store
	 * @throws InvalidValueException if the value is refused
	 * @throws ReadOnlyException if no value may be set
	 */
	public T process(T value) throws InvalidValueException, ReadOnlyException;

	/**
	 * @return whether a prop with this processor can be set
	 */
	public PropEditability getEditability();

}
