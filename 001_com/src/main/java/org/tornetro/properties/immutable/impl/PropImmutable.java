package org.tornetro.properties.immutable.impl;

import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.impl.PropDefault;
import org.tornetro.properties.values.ValueProcessor;
import org.tornetro.properties.values.impl.AcceptProcessor;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;

/**
 * {@link Prop} for values that do not change once made (numbers, strings, enums, images...)
 * 
 * @param <T> the type of value
 */
public class PropImmutable<T> extends PropDefault<T> {

	/**
	 * @param name the name
	 * @param value the initial value
	 * @param processor decides what happens to set values
	 */
	public PropImmutable(PropName<T> name, T value, ValueProcessor<T> processor) {
		super(name, value, processor);
	}

	/**
	 * @param clazz class of value
	 * @param name name of prop
	 * @param value initial value
	 * @return an editable prop
	 */
	public static <T> PropImmutable<T> editable(Class<T> clazz, String name, T value) {
		return new PropImmutable<T>(PropName.create(clazz, name), value, AcceptProcessor.<T>get());
	}

	/**
	 * @param name name of prop
	 * @param value initial value, not null
	 * @return an editable prop
	 */
	public static <T> PropImmutable<T> editable(String name, T value) {
		// The name's class is the runtime class of the value, so a subclass value narrows it. For
		// example, 3 names Integer. A null value gives a null class.
		return new PropImmutable<T>(PropName.create(classOf(value), name), value, AcceptProcessor.<T>get());
	}

	/**
	 * @param name name of prop
	 * @param value the value, not null
	 * @return a read-only prop
	 */
	public static <T> PropImmutable<T> create(String name, T value) {
		// The class is taken from the value here too, so the value must not be null.
		return new PropImmutable<T>(PropName.create(classOf(value), name), value, ReadOnlyProcessor.<T>get());
	}

	/**
	 * @param clazz class of value
	 * @param name name of prop
	 * @param value initial value
	 * @return a read-only prop
	 */
	public static <T> PropImmutable<T> create(Class<T> clazz, String name, T value) {
		// The explicit class allows a null initial value and a class wider than the value's.
		return new PropImmutable<T>(PropName.create(clazz, name), value, ReadOnlyProcessor.<T>get());
	}

	/**
	 * @param value a value, or null
	 * @return the value's class, null for null
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> classOf(T value) {
		// getClass gives the runtime class, which the unchecked cast treats as T.
		return value == null ? null : (Class<T>) value.getClass();
	}
}
