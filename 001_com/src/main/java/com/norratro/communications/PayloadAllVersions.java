package com.norratro.communications;

/**
 * Helper to implement one payload that applies for any version received
 */
public abstract class PayloadAllVersions implements Payload {
    /**
     * A payload from this helper reports version -1 whatever version it is sent or received under.
     */
    @Override
    public int version() {
        //-1 marks a payload valid for all versions
        return -1;
    }
}
