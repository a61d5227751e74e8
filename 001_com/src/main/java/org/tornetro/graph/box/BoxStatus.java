package org.tornetro.graph.box;

/**
 * Enum defining relevant box statuses for {@link BoxHandler} instances.
 */
public enum BoxStatus
{
    IN,
    OUT,
    NOTHING
}
