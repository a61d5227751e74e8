package org.tornetro.view.table.impl;

/**
 * Checks (and may change) a value the user enters in a cell of a
 * {@link BeanRowView} before it is written to the row's bean.
 * 
 * @param <T> type of row
 * @param <V> type of value
 */
public interface BeanRowValueProcessor<T, V> {

	/**
	 * @param row the row's bean
	 * @param value the value entered
	 * @return the value to write
	 * @throws IllegalArgumentException if the value is refused
	 */
	public V process(T row, V value) throws IllegalArgumentException;
}
