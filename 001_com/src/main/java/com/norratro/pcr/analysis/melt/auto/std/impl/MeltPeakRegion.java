package com.norratro.pcr.analysis.melt.auto.std.impl;

import org.tornetro.graph.threshold.impl.HThresholdDefault;

/**
 * Melt curve region
 * 
 */
public class MeltPeakRegion extends HThresholdDefault
    {

    /**
     * Leaves every field at the HThresholdDefault no-argument defaults.
     */
    public MeltPeakRegion()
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
    public MeltPeakRegion(String name, double x1, double x2, double y)
        {
            // Values pass straight through; x1 is not checked against x2 here.
            super(name, x1, x2, y);
        }

    }
