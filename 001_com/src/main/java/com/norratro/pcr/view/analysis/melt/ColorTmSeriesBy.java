package com.norratro.pcr.view.analysis.melt;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

/**
 * An option for how Tm series are coloured
 */
public enum ColorTmSeriesBy {

	/** Colour by Tm */
	TM,
	/** Colour by sample */
	SAMPLE;
	
    /**
     * Display names are loaded once per constant when the enum class initialises, so toString is a
     * map lookup rather than a fixed string.
     */
    private static EnumMap<ColorTmSeriesBy, String> NAMES =
            EnumNaming.loadNames(ColorTmSeriesBy.class, ColorTmSeriesBy.values());
    
    @Override
    public String toString()
    {
        return NAMES.get(this);
    }
	
}
