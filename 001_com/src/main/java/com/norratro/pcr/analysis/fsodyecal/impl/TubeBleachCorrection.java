/*
 * Lists the tube bleach correction choices: none, Heaviside or exponential. Display text comes
 * from a name table loaded once for all constants. toString returns that table's entry, which is
 * null for any constant the table lacks.
 */
package com.norratro.pcr.analysis.fsodyecal.impl;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

public enum TubeBleachCorrection
{
    /**
     * No correction
     */
    NO_CORRECTION,

    /**
     * Heaviside correction
     */
    HEAVISIDE,
    EXPONENTIAL;

    private static EnumMap<TubeBleachCorrection, String> NAMES = EnumNaming.loadNames(TubeBleachCorrection.class, TubeBleachCorrection.values()); 

    @Override
    public String toString()
    {
        return NAMES.get(this);
    }

}
