package com.norratro.pcr.analysis.melt.auto.std.impl;

import org.tornetro.graph.threshold.SignedEnum;
import org.tornetro.graph.threshold.SignedHThreshold;
import org.tornetro.graph.threshold.impl.SignedHThresholdDefault;

/**
 * Melt curve region
 * 
 */
public class MeltPeakRegionAutoStd extends SignedHThresholdDefault implements SignedHThreshold
    {

    /**
     * Leaves name, bounds, level and sign at the SignedHThresholdDefault defaults.
     */
    public MeltPeakRegionAutoStd()
        {
            // Empty unnamed region for Java Bean compatibility
        }

    /**
     * See {@link #name()}
     * 
     * See {@link #x1()}
     * 
     * See {@link #x2()}
     * 
     * See {@link #y()}
     * 
     */
    public MeltPeakRegionAutoStd(String name, double x1, double x2, double y)
        {
            // Sign is fixed at SignedEnum.ZERO; callers cannot choose it through this constructor.
            super(name, x1, x2, y, SignedEnum.ZERO);
        }

    }
