package com.norratro.pcr.analysis.hrm.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.ManualRange;

/**
 * View settings for a {@link HRMAnalysis}
 */
public class HRMAnalysisViewSettings extends BeanDefault {

    /**
     * Manual range for Tm displays.
     */
    private final Prop<ManualRange> manualTmRange = editable(ManualRange.class, "manualTmRange",
            new ManualRange(50d, 100d, true));

    /**
     * @return the editable {@link #manualTmRange}.
     */
    public Prop<ManualRange> manualTmRange() {
        // The default range runs from 50 to 100.
        return manualTmRange;
    }

    /**
     * Instantiated and set to manualTmRange
     */
    public static final PathStep<HRMAnalysisViewSettings, ManualRange> toManualTmRange = new PathStep<HRMAnalysisViewSettings, ManualRange>() {
        @Override
        public Prop<ManualRange> transform(HRMAnalysisViewSettings t) {
            return t.manualTmRange();
        }
    };
}
