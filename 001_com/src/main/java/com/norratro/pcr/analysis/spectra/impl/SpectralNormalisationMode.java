/*
 * Three spectral normalisation modes whose toString gives a display name from a map filled by
 * EnumNaming once, at class initialisation.
 */
package com.norratro.pcr.analysis.spectra.impl;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

/**
 * Modes for how spectral data are normalised.
 */
public enum SpectralNormalisationMode {
    NONE,SCALE,LINEAR;

    
    private static EnumMap<SpectralNormalisationMode,String> NAMES = EnumNaming.loadNames(SpectralNormalisationMode.class, values());
    
    @Override
    public String toString() {
        return NAMES.get(this);
    }
}
