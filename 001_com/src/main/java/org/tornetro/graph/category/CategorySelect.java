package org.tornetro.graph.category;

/**
 * Selects between categories A and B
 */
public enum CategorySelect {
	/** A */
	A,
	/** B */
	B
}
