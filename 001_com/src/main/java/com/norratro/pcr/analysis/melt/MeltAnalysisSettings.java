package com.norratro.pcr.analysis.melt;

import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.wells.PCRTarget;

import java.util.List;

import org.tornetro.collection.CList;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.vector.Vec;
import org.tornetro.view.info.Illustrated;

/** 
 * The properties used to set up the {@link MeltAnalysis}.
 * 
 */
public interface MeltAnalysisSettings 
extends AnalysisSettings, ListAnalysis<Dye, List<Vec>, Object, MeltCall>, Illustrated
{
	/** {@link PathStep} to the thresholds used in a {@link MeltAnalysisSettings}. */
	public static final PathStep<MeltAnalysisSettings, CList<HThreshold>> toThresholds =
		new PathStep<MeltAnalysisSettings, CList<HThreshold>>()
		{
			// Hands a settings object to its thresholds prop, so a binding through this step
			// follows the prop rather than a copy of its current value.
			@Override
			public Prop<CList<HThreshold>> transform(MeltAnalysisSettings object)
			{
				return object.thresholds();
			}			
		};
		
	/** {@link PathStep} to the target used in a {@link MeltAnalysisSettings}. */
	public static final PathStep<MeltAnalysisSettings, PCRTarget> toTarget =
		new PathStep<MeltAnalysisSettings, PCRTarget>()
		{
			@Override
			public Prop<PCRTarget> transform(MeltAnalysisSettings object)
			{
				// Gives the prop itself, not its value, so bound views see later changes of
				// target.
				return object.target();
			}			
		};
		
	/** 
	 * {@link PathStep} to whether the setpoint portion of the curve
	 * should be used in a {@link MeltAnalysisSettings}
	 */
	public static final PathStep<MeltAnalysisSettings, Boolean> toUseSetpoint =
		new PathStep<MeltAnalysisSettings, Boolean>()
		{
			@Override
			public Prop<Boolean> transform(MeltAnalysisSettings object)
			{
				// Returns the prop for the setpoint flag; a path built on it keeps tracking
				// whichever settings object it is given.
				return object.useSetpoint();
			}			
		};
		
	/** 
	 * {@link PathStep} to the list of exclusions used in a {@link MeltAnalysisSettings}
	 * 
	 */
	public static final PathStep<MeltAnalysisSettings, AnalysisExclusionList> toExclusions =
		new PathStep<MeltAnalysisSettings, AnalysisExclusionList>()
		{
			@Override
			public Prop<AnalysisExclusionList> transform(MeltAnalysisSettings object)
			{
				// Returns the exclusions prop so a path can reach the list and follow changes to
				// it.
				return object.exclusions();
			}			
		};
	
	/** Prop for storing the thresholds to be used in the analysis. */
	public Prop<CList<HThreshold>> thresholds();
	
	/** Prop to hold the target to be analysed. */
	public Prop<PCRTarget> target();
	
	/** Prop for whether the setpoint portion of the curve should be analysed */
	public Prop<Boolean> useSetpoint();
	
	/**
	 * Prop for storing the exclusions for the analysis, reachable through toExclusions.
	 */
	public Prop<AnalysisExclusionList> exclusions();

}
