package com.norratro.pcr.analysis.hrmauto.impl;

/**
 * Determines which type of normalisation to use between two normalisation curves
 * 
 *
 */
public enum NormalisationSetting {
    /** No normalisation should be applied */
    NONE,
    /** The curves should be scaled by a constant scale factor to equalise the melt regions*/
    RESCALE,
    /** Use a least squares transform to create normalisation */
    LEASTSQUARES,
    /** Use a per-interval transform to create normalisation */
    BILINEAR_BEZIER;
    
    @Override
    public String toString() {
        switch(this) {
            case BILINEAR_BEZIER:
                return "Bilinear Bezier";
            case NONE:
                return "No normalization";
            case RESCALE:
                return "Scaling only";
            case LEASTSQUARES:
                return "Affine transform";
        }
        // Only reached if a new constant is added without a case here; callers would then see
        // null.
        return null;
    }
}
