/*
 * Immutable, ordered identity of a pattern slot: name, index and mount.
 */
package com.norratro.pattern;

import org.tornetro.properties.change.Immutable;

public interface Position extends Immutable, Comparable<Position>
{
    public String name();
    public int index();
    public int mount();
}
