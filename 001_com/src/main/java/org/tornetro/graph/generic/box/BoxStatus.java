package org.tornetro.graph.generic.box;

/**
 * The status of the box used to select in the graph
 */
public enum BoxStatus {
	/** Box dragged out with positive extent */
	IN,
	/** Box dragged out the other way */
	OUT,
	/** No box (e.g. nothing dragged yet) */
	NOTHING;
}
