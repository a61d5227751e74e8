package org.tornetro.properties.values.impl;

import org.tornetro.info.PropEditability;
import org.tornetro.properties.values.ValueProcessor;

/**
 * {@link ValueProcessor} accepting every value
 * 
 * @param <T> the type of value
 */
public class AcceptProcessor<T> implements ValueProcessor<T> {

	/**
	 * One instance serves every type because it keeps no state and never uses T.
	 */
	private static final AcceptProcessor<Object> INSTANCE = new AcceptProcessor<Object>();

	private AcceptProcessor() {
	}

	/**
	 * @return the processor
	 */
	@SuppressWarnings("unchecked")
	public static <T> AcceptProcessor<T> get() {
		// The unchecked cast holds because process returns its argument unchanged.
		return (AcceptProcessor<T>) INSTANCE;
	}

	@Override
	public T process(T value) {
		return value;
	}

	@Override
	public PropEditability getEditability() {
		return PropEditability.EDITABLE;
	}
}
