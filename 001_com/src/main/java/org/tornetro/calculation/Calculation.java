package org.tornetro.calculation;

import java.util.Set;

import org.tornetro.properties.change.Changeable;

/**
 * A calculation of a value from a set of source {@link Changeable}s; the value is
 * recalculated when any source changes
 * 
 * @param <T> the type of result
 */
public interface Calculation<T> {

	/**
	 * @return the result, from the current state of the sources
	 */
	public T calculate();

	/**
	 * @return the sources of the calculation
	 */
	public Set<? extends Changeable> getSources();

}
