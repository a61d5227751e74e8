package com.norratro.pcr.analysis.hrmauto.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.ManualRange;

/**
 * Manages manual tm ranges and hides the xrange of the high resolution melt 
 * analysis model object
 * 
 */
public class HRMAutoAnalysisViewSettings extends BeanDefault {

    /** The current manually set temperature range */
    private final Prop<ManualRange> manualTmRange = 
            editable(ManualRange.class, "manualTmRange", new ManualRange(50d, 100d, true));
    
    /** Transformer to manual tm range */
    public static final PathStep<HRMAutoAnalysisViewSettings, ManualRange> toManualTmRange =
            new PathStep<HRMAutoAnalysisViewSettings, ManualRange>() {
                // Lets path-based views bind to the manual range without holding a direct
                // reference to the settings bean.
                @Override
                public Prop<ManualRange> transform(HRMAutoAnalysisViewSettings input) {
                    return input.manualTmRange();
                }
            };
            
    /** The current manually set temperature range */
    public Prop<ManualRange> manualTmRange(){
        return manualTmRange;
    }
}
