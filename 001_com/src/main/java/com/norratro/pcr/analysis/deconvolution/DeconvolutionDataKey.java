package com.norratro.pcr.analysis.deconvolution;

import com.norratro.pcr.dye.Dye;

import org.tornetro.properties.change.Immutable;

/**
 * Keys for looking up #DeconvolutionDataValue.
 * The key identifies the name of the value and whether
 * it depends on dye and cycle index
 */
public final class DeconvolutionDataKey implements Immutable, Comparable<DeconvolutionDataKey>
{
	private final Dye dye;
	private final int cycleIndex;
	private final String name;
	/**
	 * @return a copy of this key that depends on a cycle index
	 * @param cycleIndex
	 */
	public DeconvolutionDataKey makeIndexDependentCopy(int cycleIndex) {
		return new DeconvolutionDataKey(dye, cycleIndex, name);
	}
	/**
	 * @return a copy of this key that is independent of index
	 */
	public DeconvolutionDataKey makeIndexInDependentCopy() {
		return new DeconvolutionDataKey(dye, -1, name);
	}
	/**
	 * Construct a global key (no dye, no cycle)
	 * @param name
	 */
	public DeconvolutionDataKey(String name) {
		this(null, -1, name);
	}
	/**
	 * Construct a dye global key (dye !=null, no cycle)
	 * @param dye
	 * @param name
	 */
	public DeconvolutionDataKey(Dye dye, String name) {
		this(dye, -1, name);
	}
	/**
	 * Construct a cycle key (no dye, cycle dependent)
	 * @param cycleIndex
	 * @param name
	 */
	public DeconvolutionDataKey(int cycleIndex, String name) {
		this(null, cycleIndex, name);
	}
	/**
	 * Construct a key that may be dependent / independent on dye / cycle index
	 * @param dye * may be null if this value does not depend on the dye
	 * @param cycleIndex * may be < 0 if this value does not depend on the cycle index
	 * @param name
	 */
	public DeconvolutionDataKey(Dye dye, int cycleIndex, String name) {
		super();
		this.dye = dye;
		this.cycleIndex = cycleIndex;
		this.name = name;
	}
	/**
	 * @return true if this depends on the dye
	 */
	public boolean dependsOnDye() {
		return this.dye != null;
	}
	/**
	 * @return true if this depends on the cycle index
	 */
	public boolean dependsOnIndex() {
		// Any negative index means not cycle dependent; the convenience constructors use -1.
		return this.cycleIndex >= 0;
	}
	/**
	 * @return dye, may be null
	 */
	public Dye getDye() {
		return dye;
	}
	/**
	 * @return cycle index, may be < 0 if key does not depend on cycle index
	 */
	public int getIndex() {
		return cycleIndex;
	}
	/**
	 * @return name of value identified by this key
	 */
	public String getName() {
		return name;
	}
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(DeconvolutionDataKey other) {
		// Orders keys with a dye before dye-less keys, then by cycle index, then by name; the name
		// must not be null.
		if (this.dye != null && other.dye != null) {
			int compare = this.dye.compareTo(other.dye);
			if (compare != 0) {
				return compare;
			}
		}
		else {
			if (this.dye != null && other.dye == null) {
				return -1;
			}
			else if (this.dye == null && other.dye != null) {
				return 1;
			}
			// else this.dye == null && other.dye == null
		}
		int compare = Integer.compare(this.cycleIndex, other.cycleIndex);
		if (compare != 0) {
			return compare;
		}
		return this.name.compareTo(other.name);
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String val = this.name;
		if (dependsOnDye()) val += "("+this.dye.name().get()+")";
		if (dependsOnIndex()) val += "("+this.cycleIndex+")";
		return val;
	}
}
