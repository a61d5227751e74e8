package com.norratro.pcr.acquisition;

/**
 * Interface for an object to which two per-well values, for each well in a well partition
 * (e.g. a plate), can be added.
 */
public interface PerWellTarget<A, B> {

	/**
	 * Takes one pair of values per call. Each well's pair is added separately.
	 */
	public void addPerWell(A t, B data);
}
