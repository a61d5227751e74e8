package org.tornetro.graph.box;

/**
 * Directions which can be used for drawing boxes onto graphs
 */
public enum BoxDirection
{
    /**
     * The axes a drag constrains. For a one-axis direction the other axis spans the plot.
     */
    BOTH,
    HORIZONTAL,
    VERTICAL
}
