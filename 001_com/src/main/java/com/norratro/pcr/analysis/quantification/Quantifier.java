package com.norratro.pcr.analysis.quantification;

import com.norratro.pcr.analysis.cq.CQCall;

import org.tornetro.bean.Bean;

/**
 * Turns CQ calls into quantities, or into cycle values corrected for efficiency.
 */
public interface Quantifier extends Bean {

	/**
	 * Returns true if this quantifier can produce absolute
	 * quantities. Absolute quantities are expressed
	 * in units like ng, pg / ml etc.
	 */
	public boolean canAbsolutelyQuantify();
	
	/**
	 * Returns the estimated quantity for a CQCall, if
	 * this quantifier can quantify absolutely.
	 */
	public double quantity(CQCall cqCall);
	
	/**
	 * Returns the CQ rescaled to a common efficiency, for relative comparisons even when absolute
	 * quantities are not available.
	 */
	public double correctedCQ(CQCall cqCall);
	
	/**
	 * True if this quantifier is derived from another
	 */
	public boolean derived();
	
}
