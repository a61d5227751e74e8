/*
 * Runs an automatic melt-curve analysis for one experiment and publishes its state, progress,
 * problems and per-well calls as props. The constructor builds read-only path props from the
 * experiment and the settings, then builds a task on acquisitions, run state, profile, well count,
 * settings and sample data whose response is runAnalysis. runAnalysis gathers one melt curve per
 * well, moves thresholds that miss the data's temperature range, hands the curves to the settings'
 * analyse method, and writes calls, problems and state under one change-system lock. Two more
 * executors keep the experiment's targets and the exclusion list in step, and dispose stops all
 * three executors.
 */
package com.norratro.pcr.analysis.melt.auto.impl;

import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.AnalysisState;
import com.norratro.pcr.analysis.AnalysisUtils;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.melt.auto.MeltAnalysisSettingsAuto;
import com.norratro.pcr.analysis.melt.impl.MeltCallAuto;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.SampleDataDefault;
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.Well;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.concurrency.TaskThrottle;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.io.Using;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.properties.impl.ViewProp;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.task.impl.TaskExecutor;
import org.tornetro.transformer.PathStep;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.vector.Vec;
import org.tornetro.view.info.Illustrated;

/**
 * An auto-analysis
 */
public class MeltAnalysisAuto extends BeanDefault implements Analysis {

	/**
	 * stateMutable is the writable state used inside this class; state is an unmodifiable view of
	 * it, which is what state() hands out.
	 */
	private final Prop<AnalysisState> stateMutable, state;
	/**
	 * Same split as for state: runAnalysis writes progressMutable, and callers read progress.
	 */
	private final Prop<Double> progressMutable, progress;
	
	/**
	 * Wraps problemsList, so clearing problemsList and replacing through this prop change the same
	 * list.
	 */
	private final Prop<CList<Problem>> problems;
	
	/** The list of problems used within this call */
	private final CList<Problem> problemsList;
	
	private final Prop<Experiment> experiment;
	
	/**
	 * Defaults to the moment this object was constructed.
	 */
	private final Prop<DateTime> creationTime = editable("creationTime", new DateTime()); 
	
	/* Linked Props don't require guards */
	private final Prop<Acquisitions> acquisitions;
	/**
	 * Read-only path to the experiment run's state; runAnalysis only analyses once it equals
	 * AFTER_EXECUTION.
	 */
	private final Prop<RunState> runState;
	private final Prop<Profile> profile;
	
	private final Prop<ImmutableIcon> illustration;
	
	/**
	 * Editable; settings below is a second view of this same value, typed as AnalysisSettings.
	 */
	private final Prop<HMeltAnalysisSettingsAuto> meltSettings;
	
	/** Settings, cast as base class */
	private final Prop<AnalysisSettings> settings;
	
	/** AnalysisViewSettings */
	private final Prop< MeltAnalysisViewSettingsAuto > viewSettings;

	
	/**
	 * Holds the result of the last run that finished without being cancelled; runAnalysis clears
	 * it at the start of each run.
	 */
	private final Prop<CList<MeltCallAuto>> calls;
	/**
	 * Derived from the experiment run's device summary and used as the loop bound over wells in
	 * runAnalysis.
	 */
	private final Prop<Integer> wellCount;
	
	/** User friendly name of analysis.  Derived rather than user editable for now. */
	private final Prop<String> name;
	
	/** User friendly description of analysis. */
	private final Prop<String> description;
	
	/**
	 * Only read as one of the inputs that the analysis task is built on.
	 */
	private final Prop<SampleData> samples;
	
	/**
	 * Runs the task built on the analysis inputs, whose response is runAnalysis.
	 */
	private final TaskExecutor taskExe;
	
	/** Keeps the targets list in the experiment up to date */
	private SynchronousTaskExecutor targetUpdateExe;
	
	/**
	 * Keeps the settings' exclusion list sized to the experiment.
	 */
	private final SynchronousTaskExecutor resizeExe;
	
	/**
	 * Path steps used by path-based props to move from an analysis to one of its props;
	 * toExperiment and toMeltSettings are used in the constructor.
	 */
	public static final PathStep<MeltAnalysisAuto, CList<MeltCallAuto>> toCalls = new PathStep<MeltAnalysisAuto, CList<MeltCallAuto>>() {

		@Override
		public Prop<CList<MeltCallAuto>> transform(
				MeltAnalysisAuto structure) {
			return structure.calls();
		}
		
	};
	
	public static final PathStep<MeltAnalysisAuto, Experiment> toExperiment = new PathStep<MeltAnalysisAuto, Experiment>() {

		@Override
		public Prop<Experiment> transform(
				MeltAnalysisAuto structure) {
			return structure.experiment();
		}
		
	};
	
	public static final PathStep<MeltAnalysisAuto, HMeltAnalysisSettingsAuto> toMeltSettings = new PathStep<MeltAnalysisAuto, HMeltAnalysisSettingsAuto>() {

		@Override
		public Prop<HMeltAnalysisSettingsAuto> transform( MeltAnalysisAuto structure) {
			return structure.meltSettings();
		}

	};
	
	public static final PathStep<MeltAnalysisAuto, MeltAnalysisViewSettingsAuto> toViewSettings = new PathStep<MeltAnalysisAuto, MeltAnalysisViewSettingsAuto>() {

		@Override
		public Prop<MeltAnalysisViewSettingsAuto> transform( MeltAnalysisAuto structure) {
			return structure.viewSettings();
		}

	};
	
	@Override
	public Prop<DateTime> creationTime() {
		return creationTime;
	}
	
	/**
	 * Uses a fresh default settings object.
	 */
	public MeltAnalysisAuto( Experiment experiment ) {
		this( experiment, new HMeltAnalysisSettingsAuto() );
	}
	
	@Using( { "experiment", "meltSettings" } )
	public MeltAnalysisAuto( Experiment experiment, HMeltAnalysisSettingsAuto settings ) {
		
		
		// stateMutable must exist before state, since state is a view over it.
		stateMutable = PropImmutable.editable( AnalysisState.class, "stateMutable", AnalysisState.PROCESSING ); 
		state = addProp( ViewProp.unmodifiableProp( "state", stateMutable ) );
		
		// Ignore these by default as they are variable and updated externally
		stateMutable.features().putMetadata( "Do not undo" );
		state.features().putMetadata( "Do not undo" );

		progressMutable = PropImmutable.editable("progressMutable", 0.0 );
		progress = addProp( ViewProp.unmodifiableProp( "progress", progressMutable ) );
		
		meltSettings = editable( HMeltAnalysisSettingsAuto.class, "meltSettings",  settings );
		
		// Created from meltSettings, so replacing meltSettings is seen through settings() as well.
		this.settings = createSuper( AnalysisSettings.class, "settings", meltSettings );

		
		this.experiment = create( Experiment.class, "experiment", experiment );
		
		wellCount = Props.from( Integer.class, experiment ).via( Experiment.toRun ).via( Run.toSummary ).to( DeviceSummary.toWellCount );
		
		name = create("name", "Tm Calling (obsolete)" );
		
		description = editable( "description", "" );
		
		samples = Props.from( SampleData.class, experiment ).to( Experiment.toSampleData );
		
		// targets and selectedTarget are paths into the experiment sample data and into the
		// settings' target, and both are handed to the target update task.
		Prop< CList< PCRTarget > > targets = Props.listFrom( PCRTarget.class, this ).
			via( toExperiment ).
			via( Experiment.toSampleData ).
			to( SampleData.toTargets );
		Prop< PCRTarget > selectedTarget = Props.editableFrom( PCRTarget.class, this ).
			via( toMeltSettings ).
			to( MeltAnalysisSettingsAuto.toTarget );
		
		// Make sure the targets in the experiment sample data stay up to date
		// This will also make sure that the target is selected
		targetUpdateExe = new SynchronousTaskExecutor( SampleDataDefault.targetUpdateTask( targets, selectedTarget, 0 ) );
	
		// Read-only, and it follows whichever settings object meltSettings currently holds.
		illustration = addProp( PathPropBuilder.from( ImmutableIcon.class, "illustration", this, ReadOnlyProcessor.< ImmutableIcon >get() ).
                via( toMeltSettings ).
                to( Illustrated.toIllustration ) );
		
		acquisitions = PathPropBuilder.from(Acquisitions.class, "acquisitions", experiment, ReadOnlyProcessor.< Acquisitions >get() ).
			via( Experiment.toRun ).
			to( Run.toAcquisitions );
		
		runState = PathPropBuilder.from(RunState.class, "runState", experiment, ReadOnlyProcessor.< RunState >get()).
			via( Experiment.toRun ).
			to( Run.toState );
		
		profile = PathPropBuilder.from(Profile.class, "profile", experiment, ReadOnlyProcessor.< Profile >get()).
			to( Experiment.toProfile );
		
		calls = createList( MeltCallAuto.class, "calls" );
		// Should never be undone - corresponds one-to-one with source data
		calls.features().putMetadata( "Do not undo" );
		
		viewSettings = editable( MeltAnalysisViewSettingsAuto.class, "viewSettings", new MeltAnalysisViewSettingsAuto() );
		
		// Built here rather than by createList alone, so runAnalysis can clear it directly at the
		// start of each run.
		problemsList = new CListDefault<Problem>();
		// Should never be undone - corresponds one-to-one with source data
		problemsList.features().putMetadata( "Do not undo" );
		problems = createList( Problem.class, "problems", problemsList );
		// Should never be undone - corresponds one-to-one with source data
		problems.features().putMetadata( "Do not undo" );
		
		// Task to perform melt call
		// Updated when acquisition data or any of the analysis settings or target status changes
		Task runAnalysisTask = BuildTask.on( acquisitions, runState, profile, wellCount, meltSettings, samples ).withResponse( new CancellableResponse() {
			@Override
			public void respond( AtomicBoolean canceller ) {
				// The canceller is passed on so the per-well loops in the analysis can stop early.
				runAnalysis( canceller );
			}
		} );
		this.taskExe = new TaskExecutor( runAnalysisTask );
		
		// Make sure the exclusion list stays the right size
		resizeExe = AnalysisExclusionList.makeResizeExecutor( Props.from( AnalysisExclusionList.class, this ).
				via( toMeltSettings ).
				to( MeltAnalysisSettingsAuto.toExclusions ) , 
				ReferenceDefault.create( this.experiment ) );
		
	}
	
	/**
	 * Recomputes calls from the current data and settings, and sets state to WAITING_FOR_DATA,
	 * ERROR, PROCESSING or UP_TO_DATE as it goes.
	 */
	private void runAnalysis( AtomicBoolean canceller ) {
		// Clearing first means a run that stops early, waiting for data or with an error, leaves
		// no calls from an earlier run on show.
		problemsList.clear();
		calls.get().clear();
		
		// Until the run has finished executing there is nothing to analyse.
		if ( this.runState.get() != RunState.AFTER_EXECUTION ) {
			stateMutable().set( AnalysisState.WAITING_FOR_DATA );
			return;
		}
		
		PCRTarget target = meltSettings.get().target().get();
		
		// A target without a dye cannot select a channel, so it is reported as no target selected.
		if ( target == null || target.dye().get() == null) {
			problems.get().add( new ProblemDefault("Please select a target", "Melt Analysis", Problem.ProblemSeverity.ERROR ) );
			stateMutable.set(AnalysisState.ERROR);		
			return;
		}
		
		Dye dye = target.dye().get();
		
		progressMutable.set(0.0);
	
		stateMutable().set(AnalysisState.PROCESSING);
		boolean success = true;
		
		List<Problem> problems = new ArrayList<Problem>();
		
		Acquisitions meltCurves = this.acquisitions.get();
		Profile p = profile.get();
		
		boolean useSetpoint=  meltSettings.get().useSetpoint().get();
		
		// The loop below reads wells.get(i) for every i below wellCount, so the sample data must
		// hold at least that many wells.
		List<Well> wells = new ArrayList<Well>(experiment().get().sampleData().get().wells().get());

		AnalysisExclusionList exclude = meltSettings.get().exclusions().get();
		
		// Task throttling
		TaskThrottle throttle = new TaskThrottle();
		
		double minTemperature = Double.POSITIVE_INFINITY;
		double maxTemperature = Double.NEGATIVE_INFINITY;
		
		int wellCount = this.wellCount.get();
		// One entry per well index, with null where there is no curve, so each result from analyse
		// lines up with its well position.
		List<List<Vec>> meltCurve = new ArrayList<List<Vec>>(wellCount);
		try {	
			boolean atLeastOneCurve = false;
			for (int i = 0; i < wellCount; i++) {
				Well well = wells.get(i);
				TAControl targetInWell = well.targets().get().get(target);
				// Once an acquisition has failed, success is false and every remaining well gets a
				// null placeholder instead of a curve.
				if (!success || targetInWell == null || exclude.excluded(i)) {
					meltCurve.add(null);	// Not something we will plot anyway
				} else {
					
					try {
						// All dyes assigned to the well are passed to meltCurve, not only the
						// selected target's dye.
						Set<Dye> excitationDyes = well.dyeToAssignments().get().keySet();
						if (well.dyeToAssignments().get().containsKey(dye)) {
							List<Vec> curve = AnalysisUtils.meltCurve(p, meltCurves,
									dye, excitationDyes, i, useSetpoint);
							
							if ( !curve.isEmpty() ) {
								atLeastOneCurve = true;
								meltCurve.add(curve);
								// The first point is taken as a curve's minimum temperature and
								// the last as its maximum, which treats each curve as ordered by
								// rising temperature.
								minTemperature = Math.min(minTemperature, curve.get(0).x());
								maxTemperature = Math.max(maxTemperature, curve.get(curve.size() - 1).x());
							} else {
								// Did not make a curve
								meltCurve.add( null );
							}
						} else {
							meltCurve.add(null);
						}
	
					} catch (NoSuchAcquisitionException e) {
						// The placeholder keeps later wells at their own indexes in meltCurve.
						meltCurve.add(null);
						Problem p1 = new ProblemDefault(e.getMessage(), "Melt Analysis", Problem.ProblemSeverity.ERROR);
						problems.add(p1);
						success = false;
					}
				}
				throttle.throttle();
			}
			
			// Publishes the error straight away, because analyse would have only null curves to
			// work on.
			if (!atLeastOneCurve) {
				Problem p1 = new ProblemDefault("No wells have melt data for selected target.", "Melt Analysis", Problem.ProblemSeverity.ERROR);
				problems.add(p1);
				stateMutable.set(AnalysisState.ERROR);
				this.problems.get().replace(problems);
				calls.get().clear();
				return;
			}

			
		} catch (NoSuchAcquisitionException e) {
			// Reports the error, leaves calls empty, and returns without calling analyse.
			problems.add( new ProblemDefault("Acquisitions are not available for target - please check valid data is present, and dyes are calibrated", "HRM Analysis", Problem.ProblemSeverity.ERROR ) );
			this.problems.get().replace( problems );
			stateMutable.set(AnalysisState.ERROR);
			calls.get().clear();
			
			// Cannot do anything at this point
			return;
		}
		
			
	
		
		// If legitimate thresholds were not set, calculate them using the curves
		// TODO: This should probably be different for normalised and raw curves
		if ( minTemperature < maxTemperature ) {

			// Example: curves that span 60 to 90 give a range of 30, low 7.5 and high 22.5, so a
			// moved threshold covers 67.5 to 82.5, the middle half.
			double range = maxTemperature - minTemperature;
			
			double high = range * 0.75;
			double low = range * 0.25;
			
			// The threshold list is copied under the props lock, and its x1 and x2 are set under
			// that same lock.
			Props.acquire();
			try {
				for ( HThreshold t : new ArrayList<HThreshold>( meltSettings.get().thresholds().get() ) ) {
					
					// Reset threshold ranges if the current values do not overlap at all
					// This avoids the user wondering why no melt calls exist, when there are really no thresholds covering the temperature range
					// (e.g. old data analysed under different range).
					if ( t.maxX().get() < minTemperature || t.minX().get() > maxTemperature ) { 
						t.x1().set( minTemperature + low );
						t.x2().set( minTemperature + high );
					}
				}
			} finally {
				Props.release();
			}
		}
		
		// The listener forwards each progress value, from 0 to 1, into progressMutable.
		ListAnalysisResult<Object, MeltCallAuto> result =  meltSettings.get().analyse( dye, meltCurve, new ListAnalysis.AnalysisProgressListener() {
			
			@Override
			public void progress( double progress ) {
				progressMutable.set( progress );
			}
		}, canceller);
		
		// A failed result gives ERROR state below, even when none of the wells failed.
		if ( !result.isSuccessful() ) {
			success = false;
		}
		problems.addAll(result.getProblems());
		
		// Calls, problems and state are written under one change-system lock.
		Props.getPropSystem().getChangeSystem().acquire();
		try {
		
			// Cancelled after analysis complete - pointless putting those results in too
			if ( !canceller.get() ) {
				// A cancelled run still publishes its problems and state, but its calls list stays
				// as cleared at the start.
				calls.get().replace( result.getCalls() );
			}
			
			this.problems.get().replace(problems);
			stateMutable.set(success ? AnalysisState.UP_TO_DATE : AnalysisState.ERROR);
		} finally {
			Props.getPropSystem().getChangeSystem().release();
		}

	}
	
	public Prop< MeltAnalysisViewSettingsAuto > viewSettings() {
		return viewSettings;
	}
	
	@Override
	public Prop<AnalysisState> state() {
		return state;
	}
	
	@Override
	public Prop<Double> progress() {
		return progress;
	}
	
	@Override
	public Prop<CList<Problem>> problems() {
		return problems;
	}
	
	@Override
	public Prop<ImmutableIcon> illustration() {
		return illustration;
	}
	
	public Prop<Experiment> experiment() {
		return experiment;
	}
	
	/**
	 * Package-private, so only this package can set the state that state() exposes.
	 */
	Prop<AnalysisState> stateMutable() {
		return stateMutable;
	}
	
	public Prop<CList<MeltCallAuto>> calls() {
		return calls;
	}
	
	@Override
	public Prop<String> name() {
		return name;
	}
	
	@Override
	public Prop<String> description() {
		return description;
	}
	
	@Override
	public Prop<AnalysisSettings> settings() {
		return settings;
	}

	public Prop<HMeltAnalysisSettingsAuto> meltSettings() {
		return meltSettings;
	}

	@Override
	public void dispose() {
		taskExe.dispose();
		targetUpdateExe.dispose();
		resizeExe.dispose();
	}
	
}
