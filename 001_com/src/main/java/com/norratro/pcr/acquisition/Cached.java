package com.norratro.pcr.acquisition;

/**
 * Implemented by objects holding datapoints that the fso may read.
 */
public interface Cached {
	/**
	 * @return true if the datapoints cached by this object might be accessed by the fso.
	 */
	boolean cached();
}
