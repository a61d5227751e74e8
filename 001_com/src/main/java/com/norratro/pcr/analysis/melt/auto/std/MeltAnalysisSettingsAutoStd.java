/*
 * Declares the settings of the automatic melt analysis as bean properties: the user's thresholds,
 * the thresholds the analysis uses, a coordinate threshold for classification, clustering and
 * setpoint flags, the target and the exclusion list. It also extends the analysis-settings,
 * list-analysis and illustrated contracts, with the list analysis typed on Dye keys, Vec-list
 * inputs and MeltCallAutoStd results. Each static path step maps a settings object to one of these
 * properties by calling the matching accessor, so bean-path code can bind to a property without
 * holding a concrete implementation.
 */
package com.norratro.pcr.analysis.melt.auto.std;

import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.melt.auto.std.impl.UserModifiedSignedHThresholdAutoStd;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.wells.PCRTarget;

import java.util.List;

import org.tornetro.collection.CList;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.graph.threshold.CoordinateThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.vector.Vec;
import org.tornetro.view.info.Illustrated;

public interface MeltAnalysisSettingsAutoStd extends AnalysisSettings, ListAnalysis<Dye, List<Vec>, Object, MeltCallAutoStd>,
        Illustrated
{
    /**
     * List of thresholds user has specified.
     */
    public Prop<CList<UserModifiedSignedHThresholdAutoStd>> thresholds();

    /**
     * List of thresholds to use in analysis
     */
    public Prop<CList<HThreshold>> hThresholds();

    //CoordinateThreshold that defines classification
    public Prop<CoordinateThreshold> horizontalThreshold();

    /**
     * Boolean flags such as this one and useSetpoint are reached by path through
     * toUseThresholdsForClustering and toUseSetpoint below.
     */
    public Prop<Boolean> useThresholdsForClustering();

    /**
     * Notes which target, if any, this was used for.
     */
    public Prop<PCRTarget> target();

    /**
     * Whether to use the setpoint to filter out noncontributing data.
     */
    public Prop<Boolean> useSetpoint();

    /**
     * List of exclusions of this melt analysis
     */
    public Prop<AnalysisExclusionList> exclusions();

    /**
     * Path step to the user-specified thresholds, whose elements are
     * UserModifiedSignedHThresholdAutoStd, unlike the plain HThreshold list reached by
     * toHThresholds.
     */
    @SuppressWarnings("unchecked")
    public static final PathStep<MeltAnalysisSettingsAutoStd, CList<UserModifiedSignedHThresholdAutoStd>> toThresholds = new PathStep<MeltAnalysisSettingsAutoStd, CList<UserModifiedSignedHThresholdAutoStd>>()
    {

        @Override
        public Prop<CList<UserModifiedSignedHThresholdAutoStd>> transform(MeltAnalysisSettingsAutoStd x)
        {
            return x.thresholds();
        }

    };

    /**
     * Path step to the thresholds the analysis uses, kept apart from the user-specified list
     * above.
     */
    @SuppressWarnings("unchecked")
    public static final PathStep<MeltAnalysisSettingsAutoStd, CList<HThreshold>> toHThresholds = new PathStep<MeltAnalysisSettingsAutoStd, CList<HThreshold>>()
    {

        @Override
        public Prop<CList<HThreshold>> transform(MeltAnalysisSettingsAutoStd x)
        {
            return x.hThresholds();
        }

    };

    @SuppressWarnings("unchecked")
    public static final PathStep<MeltAnalysisSettingsAutoStd, CoordinateThreshold> toHorizontalThreshold = new PathStep<MeltAnalysisSettingsAutoStd, CoordinateThreshold>()
    {

        @Override
        public Prop<CoordinateThreshold> transform(MeltAnalysisSettingsAutoStd x)
        {
            return x.horizontalThreshold();
        }

    };

    /**
     * Every step here has the same shape: transform only delegates to the accessor, so a new
     * property needs both an accessor and a step if bean paths must reach it.
     */
    @SuppressWarnings("unchecked")
    public static final PathStep<MeltAnalysisSettingsAutoStd, Boolean> toUseThresholdsForClustering = new PathStep<MeltAnalysisSettingsAutoStd, Boolean>()
    {

        @Override
        public Prop<Boolean> transform(MeltAnalysisSettingsAutoStd x)
        {
            return x.useThresholdsForClustering();
        }

    };

    @SuppressWarnings("unchecked")
    public static final PathStep<MeltAnalysisSettingsAutoStd, PCRTarget> toTarget = new PathStep<MeltAnalysisSettingsAutoStd, PCRTarget>()
    {

        @Override
        public Prop<PCRTarget> transform(MeltAnalysisSettingsAutoStd x)
        {
            return x.target();
        }

    };

    @SuppressWarnings("unchecked")
    public static final PathStep<MeltAnalysisSettingsAutoStd, Boolean> toUseSetpoint = new PathStep<MeltAnalysisSettingsAutoStd, Boolean>()
    {

        @Override
        public Prop<Boolean> transform(MeltAnalysisSettingsAutoStd x)
        {
            return x.useSetpoint();
        }

    };

    /**
     * Path step to the exclusion list, whose contents are defined by AnalysisExclusionList.
     */
    @SuppressWarnings("unchecked")
    public static final PathStep<MeltAnalysisSettingsAutoStd, AnalysisExclusionList> toExclusions = new PathStep<MeltAnalysisSettingsAutoStd, AnalysisExclusionList>()
    {

        @Override
        public Prop<AnalysisExclusionList> transform(MeltAnalysisSettingsAutoStd x)
        {
            return x.exclusions();
        }

    };
}
