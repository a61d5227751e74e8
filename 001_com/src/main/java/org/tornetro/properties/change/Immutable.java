package org.tornetro.properties.change;

/**
 * Marker for classes whose instances never change once made, so nothing needs to listen to
 * them.
 */
public interface Immutable {
}
