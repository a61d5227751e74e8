/*
 * Immutable position value holding an index, a display name and a mount index, which the
 * two-argument constructor sets to 0. Ordering uses the index alone, and toString returns the
 * name.
 */
package com.norratro.pattern.impl;

import com.norratro.pattern.Position;

/**
 * Default implementation of {@link Position} 
 */
public class PositionDefault implements Position {

    private final int index;

    private final int mountIndex;

    private final String name;

    public PositionDefault(int index, String name) {
        this(index, name, 0);
    }

    public PositionDefault(int index, String name, int mountIndex) {
        super();
        this.index = index;
        this.name = name;
        this.mountIndex = mountIndex;
    }

    @Override
    public int index() {
        return this.index;
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public int compareTo(Position o) {
        // A null argument sorts after this one (result -1). Names and mount indexes are ignored,
        // so positions 3 "A" and 3 "B" compare as 0.
        if (o == null) {
            return -1;
        }

        if (this.index() < o.index()) {
            return -1;
        } else if (this.index() > o.index()) {
            return 1;
        }

        return 0;
    }

    @Override
    public String toString() {
        return name();
    }

    @Override
    public int mount() {
        return this.mountIndex;
    }
}
