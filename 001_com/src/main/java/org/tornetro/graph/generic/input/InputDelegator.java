package org.tornetro.graph.generic.input;

import org.tornetro.graph.generic.GraphSettings;

/**
 * {@link org.tornetro.graph.input.InputDelegator} for a graph whose series
 * have ids of type T
 * 
 * @param <T> type of the series ids
 */
public class InputDelegator<T> extends org.tornetro.graph.input.InputDelegator {

	/**
	 * @param settings settings of the graph, giving the active input and the
	 *            transform to data space
	 */
	public InputDelegator(GraphSettings<T> settings) {
		// This only fixes the series id type. All behaviour comes from the superclass.
		super(settings);
	}

}
