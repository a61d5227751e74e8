package org.tornetro.graph.threshold;

/**
 * {@link HThreshold} with a sign
 */
public interface SignedHThreshold extends HThreshold, Signed {

	/**
	 * @return true if the threshold was set by hand, false if it was
	 *         calculated
	 */
	public boolean isManual();

}
