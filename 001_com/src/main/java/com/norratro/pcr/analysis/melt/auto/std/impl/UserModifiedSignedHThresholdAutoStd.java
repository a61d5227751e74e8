/*
 * Creates signed horizontal thresholds that pass the extra true flag to the parent constructor.
 * Their values come either from explicit arguments or from copying another SignedHThreshold's
 * name, bounds, level and sign.
 */
package com.norratro.pcr.analysis.melt.auto.std.impl;

import org.tornetro.graph.threshold.SignedEnum;
import org.tornetro.graph.threshold.SignedHThreshold;
import org.tornetro.graph.threshold.impl.SignedHThresholdDefault;

/**
 * Melt curve region
 * 
 */
public class UserModifiedSignedHThresholdAutoStd extends SignedHThresholdDefault implements
        SignedHThreshold
    {

    public UserModifiedSignedHThresholdAutoStd()
        {
            // Empty unnamed region for Java Bean compatibility
        }

    public UserModifiedSignedHThresholdAutoStd(SignedHThreshold copy)
        {
            // Unboxes x1, x2 and y from the source, so each of them must hold a non-null value.
            super((String) copy.name().get(), ((Double) copy.x1().get()).doubleValue(),
                    ((Double) copy.x2().get()).doubleValue(),
                    ((Double) copy.y().get()).doubleValue(),
                    (SignedEnum) copy.sign().get(), true);
        }

    /**
     * Copies everything but the name, which is replaced by newName.
     */
    public UserModifiedSignedHThresholdAutoStd(SignedHThreshold copy, String newName)
        {
            super(newName, ((Double) copy.x1().get()).doubleValue(), ((Double) copy.x2().get())
                    .doubleValue(), ((Double) copy.y().get()).doubleValue(), (SignedEnum) copy
                    .sign().get(), true);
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
     * See {@link #sign()}
     * 
     */
    public UserModifiedSignedHThresholdAutoStd(String name, double x1, double x2, double y,
            SignedEnum sign, int i)
        {
            super(name, x1, x2, y, sign, true);
        }

    }
