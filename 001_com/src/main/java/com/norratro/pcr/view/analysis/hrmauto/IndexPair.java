package com.norratro.pcr.view.analysis.hrmauto;

/**
 * A pair of indices
 * E.g. an interval
 */
public class IndexPair {
	public int i1;
	public int i2;

	public IndexPair(int i1, int i2) {
		this.i1 = i1;
		this.i2 = i2;
	}
	
	/**
	 * Negative when i2 is below i1; for an interval 3 to 7 this gives 4.
	 */
	public int width() { return i2 - i1; }
}
