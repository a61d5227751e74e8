package com.norratro.pcr.analysis.melt.auto.impl;

import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.algo.meltdiff.MeltDiffLinearFit;
import com.norratro.pcr.analysis.melt.auto.MeltAnalysisSettingsAuto;
import com.norratro.pcr.analysis.melt.impl.MeltCallAuto;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.wells.PCRTarget;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.concurrency.TaskThrottle;
import org.tornetro.graph.threshold.CoordinateThreshold;
import org.tornetro.graph.threshold.impl.CoordinateThresholdDefault;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.task.impl.UniqueNamesTask;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.vector.Vec;

/**
 * An automatic method for analysing HRMs.
 */
public class HMeltAnalysisSettingsAuto extends BeanDefault implements MeltAnalysisSettingsAuto {
	
	/** Thresholds used by analysis */
	private final Prop<CList<UserModifiedSignedHThresholdAuto>> thresholds = editableList( UserModifiedSignedHThresholdAuto.class,
		"thresholds" );

	private final Prop< Boolean > negateDerivative = editable("negateDerivative", true );
	
	/** Region in which we are calling */
	private final Prop< PCRTarget > target = editable( PCRTarget.class, "target", (PCRTarget)null );
		
	/** Whether or not to use a setpoint before the melt curve acquisition */
	private final Prop< Boolean > useSetpoint = editable( "useSetpoint", true );
	
	/** Various properties that control the analysis */
	private final Prop<Double> STNRatio, smoothR2, minSmoothFactor;
	{
		// Ranged props take a default, then a minimum, then a maximum; e.g. STNRatio defaults to
		// 4.0 within 2.0 to 50.0.
		STNRatio = ranged( "STNRatio", 4.0, 2.0, 50.0 );
		smoothR2 = ranged( "smoothR2", 99.0, 1.0, 100.0 );
		minSmoothFactor = ranged( "minSmoothFactor", 0.15, 0.01, 0.75 );
	}
	
	// Exclusion list for analysis
	private final Prop< AnalysisExclusionList > exclusions = editable( AnalysisExclusionList.class, "exclusions", new AnalysisExclusionList() );
	
	private final Prop<CoordinateThreshold> verticalCutoff;
	
	/** Whether or not to use fixed thresholds for clustering */
	private final Prop< Boolean > useThresholdsForClustering = editable( "useThresholdsForClustering", true );
	
	Prop<ImmutableIcon> illustration = create( "illustration" , ImmutableIcon.fromImage( PCRIcons.getImage( IconFactory.IconSize.MEDIUM, "analysis", "melt" ) ) );
	
	/** Executes the thresholds task to keep names unique */
	private final SynchronousTaskExecutor thresholdsExe;
	
	public HMeltAnalysisSettingsAuto() {
		// These props carry the NO_DISPLAY key, so bean views leave them out of the editor.
		illustration.features().putMetadata( "org.tornetro.view.bean.impl.NO_DISPLAY" );
		target.features().putMetadata( "org.tornetro.view.bean.impl.NO_DISPLAY" );
		exclusions.features().putMetadata( "org.tornetro.view.bean.impl.NO_DISPLAY" );
		useThresholdsForClustering.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		useSetpoint.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		
		// thresholdsExe handles making sure names of the thresholds stay unique, e.g. "Gene A1", "Gene A2" etc
		Task thresholdNamesTask = UniqueNamesTask.get( thresholds );
		// Running the names task synchronously means threshold names are unique again as soon as
		// the list changes.
		thresholdsExe = new SynchronousTaskExecutor( thresholdNamesTask ); 
		
		// Created in the constructor rather than at the field, with a default value of negative
		// infinity.
		verticalCutoff = editable( CoordinateThreshold.class, "verticalCutoff",
				new CoordinateThresholdDefault("Minimum height", 1, false, Double.NEGATIVE_INFINITY));
		verticalCutoff.features().putMetadata( "org.tornetro.view.bean.impl.NO_DISPLAY" );
		
	}

	@Override
	public MeltAnalysisAuto makeAnalysis( Experiment experiment ) {
		return new MeltAnalysisAuto( experiment, this );
	}

	@Override
	public Prop< CList< UserModifiedSignedHThresholdAuto > > thresholds() {
		return thresholds;
	}
	
	/** The Signal to Noise Ratio */
	public Prop<Double> STNRatio() {
		return STNRatio;
	}
	
	/** Minimum R-squared for smoothed data */
	public Prop<Double> smoothR2() {
		return smoothR2;
	}


	/** The minimum smoothing distance, defined by FRACTION OF TEMPERATURE RANGE
	 * TODO: Where should the factor between percent for smoothR2 and fraction for
	 * minSmoothFactor live?
	 */
	public Prop<Double> minSmoothFactor() {
		return minSmoothFactor;
	}

	@Override
	public Prop< Boolean > useThresholdsForClustering() {
		return useThresholdsForClustering;
	}

	/** Whether or not to negate the derivative - if true this will look for peaks, otherwise it will look for troughs */
	public Prop< Boolean > negateDerivative() {
		return negateDerivative;
	}
	
	@Override
	public Prop< AnalysisExclusionList > exclusions() {
		return exclusions;
	}
		
	@Override
	public Prop<ImmutableIcon> illustration() {
		return illustration;
	}

	/**
	 * Runs one call per curve, in the order given, so the calls line up index-for-index with the
	 * input list.
	 */
	@Override
	public ListAnalysisResult<Object, MeltCallAuto> analyse( Dye dye, List<List<Vec>> normalisedMeltCurves, ListAnalysis.AnalysisProgressListener progress, AtomicBoolean canceller  ) {
		progress.progress(0);
		List<MeltCallAuto> calls = new ArrayList<MeltCallAuto>( normalisedMeltCurves.size() );
		
		// Store outside props
		boolean negateDerivative; 
		List<UserModifiedSignedHThresholdAuto> thresholds;
		double STNRatio, smoothR2, minSmoothFactor; // TODO: Use Vec?
		
		// Settings are copied out under the prop lock, so the long per-curve loop runs without
		// holding it while the user edits.
		Props.acquire();
		try {
			negateDerivative = negateDerivative().get();
			// The list is copied so edits to the thresholds during the run do not change the list
			// being iterated.
			thresholds = new ArrayList<UserModifiedSignedHThresholdAuto>( thresholds().get() );
			STNRatio = STNRatio().get();
			smoothR2 = smoothR2().get();
			minSmoothFactor = minSmoothFactor().get();
		} finally {
			Props.release();
		}
		LinkedList<Problem> problems = new LinkedList<Problem>();

		TaskThrottle throttle = new TaskThrottle();

		int wellCount = normalisedMeltCurves.size();
		int wellId = 0;
		for ( List<Vec> normalisedMeltCurve : normalisedMeltCurves  ) {	
			// smoothR2 is stored as a percentage and converted to a fraction here, e.g. 99.0
			// becomes 0.99. The vertical cutoff is read on each pass without the lock.
			MeltCallAuto call = MeltDiffLinearFit.call(normalisedMeltCurve, negateDerivative, thresholds, STNRatio, smoothR2 / 100.0,
					minSmoothFactor, problems, verticalCutoff.get().value().get());
			calls.add( call );
			// Progress is reported after each curve, e.g. 3 curves give 1/3, 2/3, 1.0.
			progress.progress( (wellId+1.0) / wellCount);
			wellId++;
			
			// Cancellation is checked only after a curve has been handled, so the call in progress
			// always finishes first.
			throttle.throttle();
			if ( canceller.get() ) {
				return ListAnalysisResult.cancellationResult("Tm Calling");
			}
		}

		// A null curve in the input is passed to the call like any other curve.
		return new ListAnalysisResult<Object, MeltCallAuto>(null, calls, problems, true);
		
	}

	@Override
	public Prop<PCRTarget> target() {
		return target;
	}

	@Override
	public Prop<Boolean> useSetpoint() {
		return useSetpoint;
	}

	/**
	 * The horizontal threshold accessor returns the vertical cutoff prop; both names refer to the
	 * same object.
	 */
	@Override
	public Prop<CoordinateThreshold> horizontalThreshold() {
		return verticalCutoff;
	}

}
