package org.tornetro.graph.generic.box;

/**
 * Which extents of the box must be positive for the box to be IN
 */
public enum BoxDirection {
	/** x and y width must be positive for the box to be IN */
	BOTH,
	/** x width must be positive for the box to be IN */
	HORIZONTAL,
	/** y width must be positive for the box to be IN */
	VERTICAL;
}
