/*
 * Kinds of stamp; Detailed and Tooltip count as large, and only Tooltip as tooltip.
 */
package com.norratro.pattern;

public enum StampType {
    Basic,
    Detailed,
    Tooltip;
    public boolean tooltip() {
        return this == Tooltip;
    }
    public boolean large() {
        return this != Basic;
    }
}
