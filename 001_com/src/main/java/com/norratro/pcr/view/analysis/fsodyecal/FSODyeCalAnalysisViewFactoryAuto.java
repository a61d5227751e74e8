package com.norratro.pcr.view.analysis.fsodyecal;

import com.norratro.pcr.analysis.fsodyecal.impl.FSODyeCalAnalysisAuto;

import org.tornetro.reference.Reference;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;

/**
 * Creates {@link FSODyeCalAnalysisViewsAuto} views, and provides a {@link JViewSource}
 */
public class FSODyeCalAnalysisViewFactoryAuto {

    /** View source instance */
    private static final JViewSource<FSODyeCalAnalysisAuto> SOURCE =
            new JViewSource<FSODyeCalAnalysisAuto>() {
                // Builds a new view on every call; only the source object itself is shared.
                public JView get(Reference<? extends FSODyeCalAnalysisAuto> analysis) {
                    return makeView(analysis);
                }
            };

    /**
     * Get a {@link JViewSource} which produces views for
     * the given analysis.
     *
     * <p>
     * Each call returns the same instance.
     *
     * @return {@link JViewSource}, not null
     */
    public static final JViewSource<FSODyeCalAnalysisAuto> source() {
        return SOURCE;
    }

    /**
     * Make a view
     *
     * @param analysis to make view for
     * @return the view
     */
    public static JView makeView(Reference<? extends FSODyeCalAnalysisAuto> analysis) {
        // Returns the main view only; the other views built by FSODyeCalAnalysisViewsAuto are not
        // handed back from here.
        return new FSODyeCalAnalysisViewsAuto(analysis).getMainView();
    }

}
