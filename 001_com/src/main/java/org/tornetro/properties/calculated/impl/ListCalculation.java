package org.tornetro.properties.calculated.impl;

import java.util.List;

/**
 * Calculates a value from a list of sources, given in order
 * 
 * @param <S> the type of source
 * @param <T> the type of result
 */
public interface ListCalculation<S, T> {

	/**
	 * @param sources the sources, in the order given
	 * @return the result
	 */
	public T calculate(List<? extends S> sources);

}
