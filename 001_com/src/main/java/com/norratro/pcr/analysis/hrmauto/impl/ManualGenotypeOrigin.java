package com.norratro.pcr.analysis.hrmauto.impl;

/**
 * Enum to determine the origin of a manual genotype, which determines
 * how some of the buttons should work.
 * 
 *
 */
public enum ManualGenotypeOrigin {
    /** The genotype was added by a user with a color picker */
    USER_ADDED,
    
    /** The genotype was automatically added from genotype control wells */
    FROM_GENOTYPE_CONTROL
}
