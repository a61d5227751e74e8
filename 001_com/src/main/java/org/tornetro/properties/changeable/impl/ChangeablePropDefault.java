package org.tornetro.properties.changeable.impl;

import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.impl.PropDefault;
import org.tornetro.properties.values.ValueProcessor;
import org.tornetro.properties.values.impl.AcceptProcessor;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;

/**
 * {@link Prop} holding a value that may itself be {@link Changeable}: a change of the value's
 * contents is a change of the prop (with the same instance).
 * 
 * @param <T> the type of value
 */
public class ChangeablePropDefault<T> extends PropDefault<T> {

	/**
	 * @param name the name
	 * @param value the initial value
	 * @param processor decides what happens to set values
	 */
	public ChangeablePropDefault(PropName<T> name, T value, ValueProcessor<T> processor) {
		super(name, value, processor);
	}

	/**
	 * The unchecked cast lets a class of a supertype, such as a raw collection class, name a prop
	 * of T. The caller keeps values of type T.
	 */
	@SuppressWarnings("unchecked")
	private static <T> PropName<T> name(Class<?> clazz, String name) {
		return PropName.create((Class<T>) clazz, name);
	}

	/**
	 * @param clazz class of value
	 * @param name name of prop
	 * @param value initial value
	 * @return a read-only prop
	 */
	public static <T> ChangeablePropDefault<T> create(Class<? super T> clazz, String name, T value) {
		// The prop cannot be given another value, but a Changeable value can still change its
		// contents, and the prop reports that.
		return new ChangeablePropDefault<T>(ChangeablePropDefault.<T>name(clazz, name), value, ReadOnlyProcessor.<T>get());
	}

	/**
	 * @param clazz class of value
	 * @param name name of prop
	 * @param value initial value
	 * @return an editable prop
	 */
	public static <T> ChangeablePropDefault<T> editable(Class<? super T> clazz, String name, T value) {
		// Set values go through AcceptProcessor. The old value stops being listened to and the new
		// one is listened to.
		return new ChangeablePropDefault<T>(ChangeablePropDefault.<T>name(clazz, name), value, AcceptProcessor.<T>get());
	}
}
