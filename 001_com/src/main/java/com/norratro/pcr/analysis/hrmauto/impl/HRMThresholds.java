/*
 * Holds the global high resolution melt threshold as a horizontal threshold with minimum and
 * maximum x, with those bounds and the name hidden from bean views.
 */
package com.norratro.pcr.analysis.hrmauto.impl;

import org.tornetro.graph.threshold.impl.HThresholdDefault;

/**
 * Specific class/settings for global High Resolution Melt settings
 *
 */
public class HRMThresholds extends HThresholdDefault {

    public HRMThresholds() {
        // Defaults: x from 60 to 85, threshold value 0.1.
        this(60d, 85d, 0.1d);
    }

    public HRMThresholds(double minValue, double maxValue, double thresholdValue) {
        super("HRM Thresholds", minValue, maxValue, thresholdValue);

        // The NO_DISPLAY metadata on these three properties keeps them out of bean views.
        minX().features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
        maxX().features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
        name().features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
    }
}
