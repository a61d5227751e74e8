package org.tornetro.graph.threshold;

/**
 * Sign of a threshold: which side of it counts.
 */
public enum SignedEnum {
	/**
	 * Listed from negative to positive, so ordinal order matches sign order.
	 */
	NEGATIVE,
	ZERO,
	POSITIVE
}
