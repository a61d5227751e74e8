package com.norratro.pcr.analysis.hrmauto.impl;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

/**
 * Enum to indicate which criterion to use for a clustering process.
 *
 */
public enum ClusterCriterion {
    
    /**
     * Remove clusters if their confidence is low
     */
    CONFIDENCE,
    /**
     * Only remove clusters if they include a single analysis
     */
    REMOVE_SINGLE;
    
    /**
     * Display names are loaded once per enum from EnumNaming, keyed by constant.
     */
    private static EnumMap<ClusterCriterion, String> NAMES = 
        EnumNaming.loadNames(ClusterCriterion.class, values());
    
    @Override
    public String toString() {
        // Returns whatever name was loaded, so a constant without a loaded entry may print as
        // null.
        return NAMES.get(this);
    }
}
