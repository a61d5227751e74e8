/*
 * Three constants with no fields or methods, selecting a calling logic option.
 */
package com.norratro.pcr.analysis.cq.modelamp.impl;

public enum CallingLogic {
    ORIGINAL, 
    BENS_ANSATZ, 
    QPI
}
