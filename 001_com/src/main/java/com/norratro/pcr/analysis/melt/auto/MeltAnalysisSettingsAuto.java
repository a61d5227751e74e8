package com.norratro.pcr.analysis.melt.auto;

import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.melt.auto.impl.UserModifiedSignedHThresholdAuto;
import com.norratro.pcr.analysis.melt.impl.MeltCallAuto;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.wells.PCRTarget;

import java.util.List;

import org.tornetro.collection.CList;
import org.tornetro.graph.threshold.CoordinateThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.vector.Vec;
import org.tornetro.view.info.Illustrated;

/** 
 * The properties used to set up the automatic melt analysis.
 * 
 */
public interface MeltAnalysisSettingsAuto 
extends AnalysisSettings, ListAnalysis<Dye, List<Vec>, Object, MeltCallAuto>, Illustrated
{
	/** {@link PathStep} to the thresholds used in a {@link MeltAnalysisSettingsAuto}. */
	public static final PathStep<MeltAnalysisSettingsAuto, CList<UserModifiedSignedHThresholdAuto>> toThresholds =
		new PathStep<MeltAnalysisSettingsAuto, CList<UserModifiedSignedHThresholdAuto>>()
		{
			// Returns the thresholds prop, whose items are user modified signed thresholds, so a
			// bound view follows changes to the list.
			@Override
			public Prop<CList<UserModifiedSignedHThresholdAuto>> transform(MeltAnalysisSettingsAuto object)
			{
				return object.thresholds();
			}			
		};
		
	/** {@link PathStep} to the horizontal threshold used in a {@link MeltAnalysisSettingsAuto}. */
	public static final PathStep<MeltAnalysisSettingsAuto, CoordinateThreshold> toHorizontalThreshold =
		new PathStep<MeltAnalysisSettingsAuto, CoordinateThreshold>()
		{
			// Gives the prop for the single horizontal threshold, kept apart from the thresholds
			// list.
			@Override
			public Prop<CoordinateThreshold> transform(MeltAnalysisSettingsAuto object)
			{
				return object.horizontalThreshold();
			}			
		};
		
	/** {@link PathStep} to whether thresholds should be used to group melt curves into clusters. */
	public static final PathStep<MeltAnalysisSettingsAuto, Boolean> toUseThresholdsForClustering =
		new PathStep<MeltAnalysisSettingsAuto, Boolean>()
		{
			// Returns the prop for the flag that decides whether thresholds group curves into
			// clusters.
			@Override
			public Prop<Boolean> transform(MeltAnalysisSettingsAuto object)
			{
				return object.useThresholdsForClustering();
			}			
		};
		
	/** {@link PathStep} to the target used in a {@link MeltAnalysisSettingsAuto}. */
	public static final PathStep<MeltAnalysisSettingsAuto, PCRTarget> toTarget =
		new PathStep<MeltAnalysisSettingsAuto, PCRTarget>()
		{
			// Returns the target prop so a path keeps following target changes.
			@Override
			public Prop<PCRTarget> transform(MeltAnalysisSettingsAuto object)
			{
				return object.target();
			}			
		};
		
	/** 
	 * {@link PathStep} to whether the setpoint portion of the curve
	 * should be used in a {@link MeltAnalysisSettingsAuto}
	 */
	public static final PathStep<MeltAnalysisSettingsAuto, Boolean> toUseSetpoint =
		new PathStep<MeltAnalysisSettingsAuto, Boolean>()
		{
			// Gives the setpoint flag as a prop, not as a fixed value.
			@Override
			public Prop<Boolean> transform(MeltAnalysisSettingsAuto object)
			{
				return object.useSetpoint();
			}			
		};
		
	/** 
	 * {@link PathStep} to the list of exclusions used in a {@link MeltAnalysisSettingsAuto}. 
	 */
	public static final PathStep<MeltAnalysisSettingsAuto, AnalysisExclusionList> toExclusions =
		new PathStep<MeltAnalysisSettingsAuto, AnalysisExclusionList>()
		{
			// Returns the exclusions prop for paths that show or edit the excluded items.
			@Override
			public Prop<AnalysisExclusionList> transform(MeltAnalysisSettingsAuto object)
			{
				return object.exclusions();
			}			
		};
	
	/** Prop for storing the thresholds to be used in the analysis. */
	public Prop<CList<UserModifiedSignedHThresholdAuto>> thresholds();
	
	/** Prop for storing the horizontal threshold to be used in the analysis. */
	public Prop<CoordinateThreshold> horizontalThreshold();
	
	/** Prop for whether thresholds should be used to group melt curves into clusters. */
	public Prop<Boolean> useThresholdsForClustering();
	
	/** Prop to hold the target to be analysed. */
	public Prop<PCRTarget> target();
	
	/** Prop for whether the setpoint portion of the curve should be analysed */
	public Prop<Boolean> useSetpoint();
	
	/** Prop for storing the exclusions for the analysis */
	public Prop<AnalysisExclusionList> exclusions();

}
