/*
 * Supplies one shared processor for any value type that refuses every set and reports the prop as
 * read-only, which also makes any composite containing it read-only.
 */
package org.tornetro.properties.values.impl;

import org.tornetro.info.PropEditability;
import org.tornetro.properties.exception.ReadOnlyException;
import org.tornetro.properties.values.ValueProcessor;

/**
 * {@link ValueProcessor} refusing every value
 * 
 * @param <T> the type of value
 */
public class ReadOnlyProcessor<T> implements ValueProcessor<T> {

	private static final ReadOnlyProcessor<Object> INSTANCE = new ReadOnlyProcessor<Object>();

	private ReadOnlyProcessor() {
	}

	/**
	 * @return the processor
	 */
	@SuppressWarnings("unchecked")
	public static <T> ReadOnlyProcessor<T> get() {
		// One instance serves every type, since process never returns or stores a T.
		return (ReadOnlyProcessor<T>) INSTANCE;
	}

	@Override
	public T process(T value) throws ReadOnlyException {
		// Thrown for any value, null included.
		throw new ReadOnlyException("Read-only prop cannot be set");
	}

	@Override
	public PropEditability getEditability() {
		return PropEditability.READ_ONLY;
	}
}
