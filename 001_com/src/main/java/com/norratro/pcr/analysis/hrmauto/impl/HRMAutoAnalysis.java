/*
 * Runs an automatic high-resolution melt analysis on one experiment. Once the run has finished,
 * each well's melt curve for the selected target's dye is read in parallel, cut to the common
 * temperature range and smoothed with a fitted natural cubic spline. The settings object then
 * clusters the curves, and each cluster is named after a manual genotype or numbered. Inputs
 * arrive through path props from the experiment and the settings, and a TaskExecutor built on
 * those props calls runAnalysis with a cancel flag. Results, state, progress and problems live in
 * editable props that are exposed only through read-only views. Side tasks keep the settings
 * consistent, such as applying a chosen reference well and pinning genotype-control wells to their
 * genotypes.
 */
package com.norratro.pcr.analysis.hrmauto.impl;

import Jama.Matrix;

import com.norratro.maths.clustering.BayesClusterNode;
import com.norratro.maths.clustering.BayesClusterTree;
import com.norratro.maths.splines.NaturalCubicSplineMatrices;
import com.norratro.maths.splines.SplineResult;
import com.norratro.pattern.Layout;
import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSelection;
import com.norratro.pcr.analysis.AnalysisSelectionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.AnalysisState;
import com.norratro.pcr.analysis.AnalysisUtils;
import com.norratro.pcr.analysis.DetailedAnalysisProgressListener;
import com.norratro.pcr.analysis.DetailedProgress;
import com.norratro.pcr.analysis.HasDetailedProgress;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.ResizesToWellCount;
import com.norratro.pcr.analysis.hrmauto.HRMCall;
import com.norratro.pcr.analysis.hrmauto.HRMCluster;
import com.norratro.pcr.analysis.hrmauto.HRMGenotype;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.wells.CqAndTmTAControl;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.SampleDataDefault;
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.TargetType;
import com.norratro.pcr.wells.Well;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.concurrency.TaskThrottle;
import org.tornetro.graph.threshold.IntervalThreshold;
import org.tornetro.graph.threshold.impl.IntervalThresholdImmutable;
import org.tornetro.io.Using;
import org.tornetro.problem.Problem;
import org.tornetro.problem.Problem.ProblemSeverity;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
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
import org.tornetro.util.Pair;
import org.tornetro.util.StopWatch;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;
import org.tornetro.view.info.Illustrated;

/** Automatic HRM analysis, clustering spline-smoothed melt curves. */
public class HRMAutoAnalysis extends BeanDefault implements Analysis,
		HasDetailedProgress {

	
	/** True if the spline-based interpreter should smooth curves. */
	private static final boolean SMOOTH_CURVES = true;
	
	/** Name of the kind of analysis. */
	private final static String HIGH_RES_MELT = "Auto HRM clustering";
	
	/** State of current data (i.e. whether up to date or not). */
	private final Prop<AnalysisState> stateMutable;

	/** Non-Modifiable state of current data (i.e. whether up to date or not). */
	private final Prop<AnalysisState> state;
	
	/** Progress of analysis, on scale of 0-1. */
	private final Prop<Double> progressMutable;
	
	/** Non-Modifiable progress of analysis, on scale of 0-1. */
	private final Prop<Double> progress;
	
	/** Details of progress. */
	private final Prop<DetailedProgress> detailedProgressMutable;
	
	/** Details of progress of analysis. */
	private final Prop<DetailedProgress> detailedProgress;
	
	/** Temperature range */
	private final Prop<IntervalThreshold> temperatureSpanMutable;
	
	/** Temperature range */
	private final Prop<IntervalThreshold> temperatureSpan;
	
	/** Any problems with the data, or simply to be notified. */
	private final Prop<CList<Problem>> problems;
	
	/**
	 * Backing list for problems; it carries the same "Do not undo" metadata as the prop that wraps
	 * it.
	 */
	private final CList<Problem> problemsList;
	
	/** Experiment being analysed. */
	private final Prop<Experiment> experiment;
	
	/** Acquisitions being analysed. */
	private final Prop<Acquisitions> acquisitions;
	
	/** State of current acquisitions.  */
	private final Prop<RunState> runState;
	
	/** Profile used for acquisitions.  */
	private final Prop<Profile> profile;
	
	/** Icon used to represent this analysis.  */
	private final Prop<ImmutableIcon> illustration;
	
	/** HRM settings */
	private final Prop<HRMAutoAnalysisSettings> hrmSettings;
	
	/** Analysis settings */
	private final Prop<AnalysisSettings> settings;
	
	/** View settings */
	private final Prop<HRMAutoAnalysisViewSettings> viewSettings;
	
	/** Calls */
	private final Prop<CList<HRMCall>> calls;
	
	/** Clusters */
	private final Prop<CList<HRMCluster>> clusters;
	/**
	 * Editable list written only by runAnalysis; clusters is a read-only view of it, so outside
	 * code cannot change the cluster list.
	 */
	private final Prop<CList<HRMCluster>> clustersModifiable;
	
	/** Inferred cluster for each well */
	private final Prop<CList<HRMCluster>> inferredGenotypesByWell;
	/**
	 * Editable per-well list with one entry per well index and null for wells in no cluster;
	 * runAnalysis replaces it only together with clustersModifiable.
	 */
	private final Prop<CList<HRMCluster>> inferredGenotypesByWellModifiable;
	
	/** Number of wells */
	private final Prop<Integer> wellCount;
	
	/** Name. */
	private final Prop<String> name;
	
	/** Description. */
	private final Prop<String> description;
	
	/** Sample data */
	private final Prop<SampleData> samples;
	
	/** Run layout */
	private final Prop<Layout> layout;
	
	/** Time analysis was created. */
	private final Prop<DateTime> creationTime = editable(
			"creationTime", new DateTime());
	/**
	 * Runs the main analysis task built in the constructor, whose response calls runAnalysis.
	 */
	private final TaskExecutor taskExe;
	
	/**
	 * These synchronous executors run side tasks on the settings and sample data; they are kept as
	 * fields so dispose() can release each of them.
	 */
	private final SynchronousTaskExecutor targetUpdateExe;
	private final SynchronousTaskExecutor referenceWellUpdateExe;
	private final SynchronousTaskExecutor resizeExe;
	private final SynchronousTaskExecutor referenceWellsTaskExe;
	private final SynchronousTaskExecutor validGenotypesExe;
	
	/**
	 * Returns the time fixed when this object was built.
	 */
	@Override
	public Prop<DateTime> creationTime() {
		return creationTime;
	}
	
	/** Create for the given Experiment with default settings. */
	public HRMAutoAnalysis(Experiment experiment) {
		// Delegates with a fresh default settings object.
		this(experiment, new HRMAutoAnalysisSettings());
	}
	
	/** Create for the given experiment with the given initial settings. */
	@Using({"experiment", "hrmSettings"})
	public HRMAutoAnalysis(Experiment experiment, final HRMAutoAnalysisSettings hrmSettings) {
		
		// Starts as PROCESSING; the mutable prop stays private and only the read-only view
		// registered with addProp is exposed, both tagged "Do not undo".
		stateMutable = PropImmutable.editable(AnalysisState.class, "stateMutable", AnalysisState.PROCESSING);
		state = addProp(ViewProp.unmodifiableProp("state", stateMutable));
		stateMutable.features().putMetadata("Do not undo");
		state.features().putMetadata("Do not undo");
		
		progressMutable = PropImmutable.editable("progressMutable", 0.0);
		progress = addProp(ViewProp.unmodifiableProp("progress", progressMutable));
		
		// Placeholder shown until the first run reports progress: no task, zero fraction.
		detailedProgressMutable = PropImmutable.editable(DetailedProgress.class, "detailedProgressMutable", new DetailedProgress(0, 0, 0, "Initializing"));
		detailedProgress = addProp(ViewProp.unmodifiableProp("detailedProgress", detailedProgressMutable));
		
		// Null until a run finds curves spanning a range, then set to that range's ends.
		temperatureSpanMutable = Props.editable(IntervalThreshold.class, "temperatureSpanMutable", null);
		temperatureSpan = addProp(ViewProp.unmodifiableProp("temperatureSpan", temperatureSpanMutable));
		
		this.hrmSettings = editable(HRMAutoAnalysisSettings.class, "hrmSettings", hrmSettings);
		// Exposes the same settings prop under the general AnalysisSettings type that settings()
		// returns for the Analysis interface.
		settings = createSuper(AnalysisSettings.class, "settings", this.hrmSettings);
		
		this.experiment = create(Experiment.class, "experiment", experiment);
		
		// Read through the experiment, its run and the device summary; runAnalysis unboxes it, and
		// the reference-wells task resizes the selection list to it.
		wellCount = Props.from(Integer.class, experiment)
				.via(Experiment.toRun)
				.via(Run.toSummary)
				.to(DeviceSummary.toWellCount);
		
		layout = Props.from(Layout.class, experiment)
				.via(Experiment.toRun)
				.to(Run.toLayout);
		
		clustersModifiable = Props.editableList(HRMCluster.class, "clustersModifiable");
		clusters = addProp(ViewProp.unmodifiableProp("clusters", clustersModifiable));
		
		inferredGenotypesByWellModifiable = Props.editableList(HRMCluster.class, "inferredGenotypesByWellModifiable");
		inferredGenotypesByWell = addProp(ViewProp.unmodifiableProp("inferredGenotypesByWell", inferredGenotypesByWellModifiable));
		
		// Default name
		name = Props.calculatedString("name", new Calculation<String>() {
			
			@Override
			public Set<? extends Changeable> getSources() {
				Set<Changeable> rv = new HashSet<Changeable>();
				rv.add(hrmSettings);
				return rv;
			}
			@Override
			public String calculate() {
				if(hrmSettings == null || hrmSettings.target().get() == null) {
					return "Auto HRM";
				}
				PCRTarget testTarget = hrmSettings.target().get();
				return testTarget.name().get() + " HRM (A)";
			}
			
		});
		description = editable("description", "");
		
		samples = Props.from(SampleData.class, experiment)
				.to(Experiment.toSampleData);
				
		
		// Reached through this analysis and toExperiment rather than through the constructor
		// argument, so the path follows the experiment prop.
		Prop<CList<PCRTarget>> targets = Props.listFrom(PCRTarget.class, this)
				.via(toExperiment)
				.via(Experiment.toSampleData)
				.to(SampleData.toTargets);
		
		Prop<PCRTarget> target = Props.editableFrom(PCRTarget.class, this)
				.via(toHRMSettings)
				.to(HRMAutoAnalysisSettings.toTarget);
		
		// Task whose logic lives in SampleDataDefault, fed the experiment's target list and the
		// settings' target.
		targetUpdateExe = new SynchronousTaskExecutor(
				SampleDataDefault.targetUpdateTask(targets, target, 0)
				);
		
		// Update HRM reference well, based on samples and previous reference well
		Prop<CList<Well>> wells = Props.listFrom(Well.class, this)
				.via(toExperiment)
				.via(Experiment.toSampleData)
				.to(SampleData.toWells);
		
		// Single reference well chosen in the settings; the reference-wells task below turns it
		// into a selection and then clears it.
		Prop<Well> referenceWell = Props.editableFrom(Well.class, this)
				.via(toHRMSettings)
				.to(HRMAutoAnalysisSettings.toReferenceWell);
		
		// Task from SampleDataDefault fed the well list and the single reference-well prop.
		referenceWellUpdateExe = new SynchronousTaskExecutor(
				SampleDataDefault.wellFromListUpdateTask(wells, referenceWell)
				);
		
		// Link illustration of this analysis to illustration of settings
		illustration = addProp(PathPropBuilder.from(ImmutableIcon.class,
				"illustration", this, ReadOnlyProcessor.<ImmutableIcon>get())
				.via(toHRMSettings)
				.to(Illustrated.toIllustration));
		
		acquisitions = Props.from(Acquisitions.class, this)
				.via(toExperiment)
				.via(Experiment.toRun)
				.to(Run.toAcquisitions);
		
		// runAnalysis proceeds only when this state is AFTER_EXECUTION.
		runState = PathPropBuilder.from(RunState.class, "runState", experiment, 
				ReadOnlyProcessor.<RunState>get())
				.via(Experiment.toRun)
				.to(Run.toState);
		
		profile = PathPropBuilder.from(Profile.class, "profile", experiment, 
				ReadOnlyProcessor.<Profile>get())
				.to(Experiment.toProfile);
		
		// Calls are tagged "Do not undo" like state and problems.
		calls = createList(HRMCall.class, "calls");
		calls.features().putMetadata("Do not undo");
		
		viewSettings = editable(HRMAutoAnalysisViewSettings.class, "viewSettings", 
				new HRMAutoAnalysisViewSettings());
		
		problemsList = new CListDefault<Problem>();
		problemsList.features().putMetadata("Do not undo");
		
		problems = createList(Problem.class, "problems", problemsList);
		problems.features().putMetadata("Do not undo");
		
		
		// Use a task and executor for the analysis itself.
		Task task = BuildTask.on(
				acquisitions, 
				runState, 
				profile, 
				wellCount,
				hrmSettings,
				samples,
				layout)
		.withResponse(new CancellableResponse() {
			@Override
			public void respond(AtomicBoolean toCancel) {
				runAnalysis(toCancel);
			}
		})
		;
		
		taskExe = new TaskExecutor(task);
		
		// Listen to resize actions
		resizeExe = AnalysisExclusionList.makeResizeExecutor(Props.from(HRMAutoAnalysisSettings.class, this)
				.to(toHRMSettings), 
				ReferenceDefault.create(this.experiment));
		
		// Selection list in the settings, one entry per well.
		Prop<AnalysisSelectionList> referenceWells = Props.from(AnalysisSelectionList.class, this)
				.via(toHRMSettings)
				.to(HRMAutoAnalysisSettings.toReferenceWells);
		
		// Folds the single reference well into the selection list. It first resizes the list to
		// the current well count so the index lookup fits. It then selects the entry at the well's
		// position in the sample well list and clears the single reference well, so each choice is
		// applied once. A well not found in the list is still cleared, with no selection made.
		Task referenceWellsTask = BuildTask.on(
				wells,
				wellCount, 
				referenceWell,
				referenceWells
				)
		.withResponse(new CancellableResponse() {
			@Override
			public void respond(AtomicBoolean toCancel) {
				// The whole update runs under the prop system lock, so the props read and written
				// here are seen together.
				Props.acquire();
				try {
					ResizesToWellCount rtwc = referenceWells.get();
					Integer count = wellCount.get();
					if(rtwc != null && count != null) {
						rtwc.resizeToWellCount(count);
					}
					CList<AnalysisSelection> selList = referenceWells.get().selections().get();
					Well well = referenceWell.get();
					if(well != null) {
						int index = wells.get().indexOf(well);
						if(index >= 0) {
							// The selection index is the well's index in the wells list; this
							// relies on the resize above.
							Prop<Boolean> selected = selList.get(index).selected();
							// Writes only when the entry is not already selected, so an existing
							// selection causes no change.
							if(!selected.get()) {
								selected.set(true);
							}
						}
						referenceWell.set(null);
					}
				} finally {
					Props.release();
				}
			}
		});
		
		referenceWellsTaskExe = new SynchronousTaskExecutor(referenceWellsTask);
		
		
		// Validate manual genotypes, add genotypes based on controls
		Task validGenotypesTask = BuildTask.on(
				hrmSettings(),
				experiment().get().sampleData())
				.withResponse(new CancellableResponse() {
			@Override
			public void respond(AtomicBoolean toCancel) {
				// Under the prop lock the task first maps each genotype-control name to a
				// genotype. It then rewrites the per-well manual genotypes and their origins,
				// writing back only if something changed.
				Props.acquire();
				try {
					CList<HRMGenotype> genotypes = hrmSettings().get().genotypes().get();
					CList<Well> wells = experiment().get().sampleData().get().wells().get();
					// Sorted by control name; wells whose controls share a name share one
					// genotype.
					Map<String, HRMGenotype> controlInfo = new TreeMap<String, HRMGenotype>();
					Dye dye = null;
					// Without a target or dye, the control scan and the per-well control checks
					// are skipped, and only the removal of unknown genotypes runs.
					if(target.get() != null) {
						dye = target.get().dye().get();
					}
					if(dye != null) {
						for(Well well : wells) {
							TAControl w = well.dyeToAssignments().get().get(
									target.get().dye().get());
							if(w != null && w.genotypeControl().get()) {
								boolean genotypeExists = false;
								// A genotype is matched to a control by name, and the first match
								// in the list wins.
								for(HRMGenotype genotypeToAdd : genotypes) {
									if(genotypeToAdd.name().get().equals(w.name().get())) {
										controlInfo.put(w.name().get(), genotypeToAdd);
										genotypeExists = true;
										break;
									}
								}
								if(!genotypeExists) {
									// The new genotype takes the control's name and, for a
									// CqAndTmTAControl, the background colour of its illustration;
									// it is also added to the settings' genotype list.
									HRMGenotype toAdd = new HRMAutoGenotypeDefault();
									toAdd.name().set(w.name().get());
									if(w instanceof CqAndTmTAControl) {
										toAdd.color().set(((CqAndTmTAControl) w).illustrationTI().get().bg().get());
									} 
									controlInfo.put(w.name().get(), toAdd);
									genotypes.add(toAdd);
								}
							}
						}
					}
					// Built after controls are processed, so genotypes created above count as
					// valid.
					Set<HRMGenotype> validGenotypes = new HashSet<HRMGenotype>(genotypes);
					boolean changedGenotypes = false;
					
					// Working copies; the settings lists are replaced at the end only when
					// something changed.
					List<HRMGenotype> manualGenotypesByWell = new ArrayList<HRMGenotype>(
							hrmSettings().get().manualGenotypesByWell().get());
					List<ManualGenotypeOrigin> manualGenotypeOriginsByWell = new ArrayList<>(
							hrmSettings().get().manualGenotypeOriginsByWell().get());
					
					// Index i must match the wells list; the origins list may be shorter, so it is
					// padded before an origin is set and checked in the else branch.
					for(int i = 0; i < manualGenotypesByWell.size(); i++) {
						// A manual genotype that is no longer in the settings' genotype list is
						// cleared.
						HRMGenotype toCheck = manualGenotypesByWell.get(i);
						if(toCheck != null && !validGenotypes.contains(toCheck)) {
							manualGenotypesByWell.set(i, null);
							changedGenotypes = true;
						}
						if(dye != null) {
							// Index i also indexes the wells list, so the manual genotype list
							// must not be longer than the well list.
							Map<Dye,TAControl> map = wells.get(i).dyeToAssignments().get();
							TAControl assignedControl = map.get(target.get().dye().get());
							// A genotype-control well is pinned to its control's genotype and
							// marked FROM_GENOTYPE_CONTROL. Here g is never null, because the
							// first loop put every genotype-control name for this dye into
							// controlInfo.
							if(assignedControl != null && assignedControl.genotypeControl().get()) {
								HRMGenotype g = controlInfo.get(assignedControl.name().get());
								if(!g.equals(manualGenotypesByWell.get(i))) {
									manualGenotypesByWell.set(i, g);
									// We set the origin here as we want manual changes to be sticky, 
									// but not changes from other parts of the system.
									while(manualGenotypeOriginsByWell.size() <= i) {
										manualGenotypeOriginsByWell.add(null);
									}
									manualGenotypeOriginsByWell.set(i, ManualGenotypeOrigin.FROM_GENOTYPE_CONTROL);
									changedGenotypes = true;
								}
							} else {
								// This releases a pin from a control. A well whose origin is
								// FROM_GENOTYPE_CONTROL but whose assignment is no longer a
								// genotype control loses both its genotype and its origin. A well
								// with no assignment for this dye keeps them, as do genotypes with
								// any other origin.
								if(i < manualGenotypeOriginsByWell.size() && 
										ManualGenotypeOrigin.FROM_GENOTYPE_CONTROL.equals(
												manualGenotypeOriginsByWell.get(i)) &&
												assignedControl != null && !assignedControl.genotypeControl().get()) {
									manualGenotypesByWell.set(i, null);
									manualGenotypeOriginsByWell.set(i, null);
									changedGenotypes = true;
								}
							}
						}
					}
					
					// Both lists are replaced in the same step so their indices stay aligned.
					if(changedGenotypes) {
						hrmSettings().get().manualGenotypesByWell()
								.get().replace(manualGenotypesByWell);
						hrmSettings().get().manualGenotypeOriginsByWell()
						.get().replace(manualGenotypeOriginsByWell);
					}
				} finally {
					Props.release();
				}
			}
		});
		
		validGenotypesExe = new SynchronousTaskExecutor(validGenotypesTask);
		
	}

	/**
	 * Keeps, in order, the points whose x lies in [p.a(), p.b()] inclusive, without changing the
	 * input. With (60, 90), points at 59.9, 60, 75, 90 and 90.1 become 60, 75 and 90.
	 */
	private static List<Vec> cut(List<Vec> l, Pair<Double, Double> p) {
		List<Vec> rv = new LinkedList<Vec>();
		for(Vec v : l) {
			if(v.x() < p.a() || v.x() > p.b()) {
				continue;
			}
			rv.add(v);
		}
		return rv;
	}
	
	/**
	 * Does nothing but set WAITING_FOR_DATA until the run is AFTER_EXECUTION. Otherwise it checks
	 * well count and target, finds a reference curve, gathers smoothed curves per well on the
	 * analysis executor, and may assign negatives and stop. Failing that, it places the
	 * temperature intervals, clusters through the settings and publishes clusters, calls, problems
	 * and state.
	 */
	private void runAnalysis(AtomicBoolean toCancel) {
		if(runState.get() != RunState.AFTER_EXECUTION) {
			stateMutable().set(AnalysisState.WAITING_FOR_DATA);
			return;
		}
		StopWatch sw = new StopWatch();
		System.out.println("Timing HRM Auto started...");
		Props.acquire();
		try {
			// The settings are adjusted to the run under the prop lock before any setting is read.
			hrmSettings.get().adjustSettingsBasedOnRun(experiment.get().run().get());
		} finally {
			Props.release();
		}
		// Shared with the worker callables; once any worker sets it false, later workers skip
		// their wells and the final state becomes ERROR.
		AtomicBoolean succeeded = new AtomicBoolean(true); // below updated in case of non-cancellable problems
		List<Problem> newProblems = new ArrayList<>();
		
 		// If empty dataset, report an error and clear results
		int wellCountV = wellCount.get();
		// This error path writes only values that differ, so repeating the same failure leaves the
		// props unchanged.
		if(wellCountV<=0) {
			newProblems.add(new ProblemDefault(
					"No well data.", 
					"Melt Analysis", 
					ProblemSeverity.ERROR));
			if(!problems.get().equals(newProblems)) {
				problems.get().replace(newProblems);
			}
			if(!this.stateMutable.get().equals(AnalysisState.ERROR)) {
				this.stateMutable.set(AnalysisState.ERROR);				
			}
			if(!calls.get().isEmpty()) {
				calls.get().clear();
			}
			if(!clusters.get().isEmpty()) {
				clusters.get().clear();
			}
			if(!this.inferredGenotypesByWell.get().isEmpty()) {
				this.inferredGenotypesByWell.get().clear();
			}
			return;
		}

		// Read after the settings adjustment; a target without a dye counts as no target.
		final PCRTarget target = this.hrmSettings.get().target().get();
		if(target == null || target.dye().get() == null) {
			newProblems.add(new ProblemDefault(
					"Please select a target", 
					"Melt Analysis", 
					ProblemSeverity.ERROR));
			if(!problems.get().equals(newProblems)) {
				problems.get().replace(newProblems);
			}
			if(!this.stateMutable.get().equals(AnalysisState.ERROR)) {
				this.stateMutable.set(AnalysisState.ERROR);				
			}
			if(!calls.get().isEmpty()) {
				calls.get().clear();
			}
			if(!clusters.get().isEmpty()) {
				clusters.get().clear();
			}
			if(!this.inferredGenotypesByWell.get().isEmpty()) {
				this.inferredGenotypesByWell.get().clear();
			}
			return;
		}
		final Dye dye = target.dye().get();
		
		// Progress is reset and PROCESSING set only after both error checks pass.
		progressMutable.set(0.0);
		stateMutable().set(AnalysisState.PROCESSING);		
		final Acquisitions acq = acquisitions.get();
		final Profile p = profile.get();
		
		// Mismatched melt ranges only add a warning; the run continues on the common range found
		// below.
		if(!AnalysisUtils.meltCurvesSpanConstantTemperatureRange(p)) {
			newProblems.add(new ProblemDefault(
					"Melting phases do not use the same temperature range.", 
					"Melt Analysis", 
					ProblemSeverity.WARNING));
		}
		
		final boolean useSetpoint = hrmSettings.get().useSetpoint().get();
		// Fixed copy of the wells, so every worker indexes the same list; the list index is also
		// the well index passed to meltCurve.
		final List<Well> sampleDataWells = new ArrayList<Well>(experiment().get().sampleData().get().wells().get());
		final AnalysisExclusionList exclusionList = hrmSettings.get().exclusions().get();
		TaskThrottle tt = new TaskThrottle();
		
		// Get the first NON-excluded well to be a reference curve
		final Prop<Boolean> excludeNegatives = PathPropBuilder.editableFromRef(Boolean.class, 
				ReferenceDefault.create(hrmSettings))
				.to(HRMAutoAnalysisSettings.toExcludeNegatives);
		final Prop<Boolean> clusterNegatives = PathPropBuilder.editableFromRef(Boolean.class, 
				ReferenceDefault.create(hrmSettings))
				.to(HRMAutoAnalysisSettings.toClusterNegatives);
		
		List<Vec> tempRefCurve = null;
		// Every curve is cut to the profile's common melt temperature range.
		Pair<Double,Double> minmaxT = AnalysisUtils.meltCurvesGetCommonTemperatureRange(p);
		try {
			// Scans wells in order and stops at the first one that has the target, is not excluded
			// and yields a non-empty cut curve. Negative wells yield nothing when negatives are
			// excluded, and a well whose meltCurve throws is skipped.
			for(int i = 0; i < wellCountV && tempRefCurve == null; i++) {
				final Well w = sampleDataWells.get(i);
				TAControl control = w.targets().get().get(target);
				if(succeeded.get() && control != null && !exclusionList.excluded(i)) {
					final Set<Dye> detectedDyes = w.dyeToAssignments().get().keySet();
					try {
						// tempRefCurve is always null here, because the loop only continues while
						// no curve has been found.
						tempRefCurve = cut(AnalysisUtils.meltCurve(p, acq, dye, detectedDyes, i, useSetpoint, tempRefCurve), minmaxT);
						if(w.targets().get().containsKey(target) &&
								w.targets().get().get(target).type().get() == TargetType.NEGATIVE &&
								excludeNegatives.get()) {
							tempRefCurve.clear();
						}
						if(tempRefCurve.isEmpty()) {
							tempRefCurve = null;
						}
					} catch (NoSuchAcquisitionException e) {
						// Continue on to other wells to find a reference curve
						tempRefCurve = null;
					} catch (IllegalArgumentException e) {
						// Continue on to other wells to find a reference curve
						tempRefCurve = null;
					}
				}
				// Called after every well, excluded or not, to pace the search.
				tt.throttle(); // As this block may take a long time, throttle it.
			}
		} catch (NoSuchAcquisitionException e) {
			// No reference curve; reported below
		}
		
		// Check if we found a valid reference curve
		if(tempRefCurve == null) {
			newProblems.add(new ProblemDefault(
					"Acquisitions are not available for target - please check valid data is present, and dyes are calibrated", 
					"HRM Analysis", 
					ProblemSeverity.ERROR));
			problems.get().replace(newProblems);
			stateMutable.set(AnalysisState.ERROR);
			calls.get().clear();
			return;
		}
		
		// The counters are atomic and the negative-well set synchronized because the callables
		// below update them from pool threads.
		final AtomicInteger nNegativeCurvesExcluded = new AtomicInteger(0);
		final AtomicInteger nNegativeCurves = new AtomicInteger(0);
		final AtomicInteger wellsGathered = new AtomicInteger(0);
		final Set<Integer> userSpecifiedNegativeWells = Collections.synchronizedSet(new TreeSet<Integer>());
		
		// --
		// Stage 1: collect melt curves - parallelised
		// --
		
		List<Future<List<Vec>>> futures = new ArrayList<Future<List<Vec>>>(wellCountV);
		// The reference curve is handed to every per-well meltCurve call.
		final List<Vec> finalTValues = tempRefCurve;
		try {
			// Futures are added in well order, so the i-th future, and later curvesCalculated
			// entry i, belong to well i.
			for(int i = 0; i < wellCountV; i++) {
				final int currentWellIndex = i;
				futures.add(PCR.getAnalysisExecutorService().submit(
				new Callable<List<Vec>>() {
					@Override
					public List<Vec> call() throws Exception {
						LinkedList<Vec> curveToAnalyse = null;
						Well ww = sampleDataWells.get(currentWellIndex);
						TAControl control = ww.targets().get().get(target);
						// Returns null for wells without the target, for excluded wells, and for
						// every well after a failure.
						if(!succeeded.get() || control == null || exclusionList.excluded(currentWellIndex)) {
							curveToAnalyse = null;
						} else {
							final Set<Dye> detectedDyes = ww.dyeToAssignments().get().keySet();
							try {
								List<Vec> newRawCurve = cut(AnalysisUtils.meltCurve(p, acq, dye, detectedDyes, currentWellIndex, useSetpoint, finalTValues), minmaxT);
								// Negative wells are always counted and recorded; their curve is
								// emptied only when negatives are excluded, which makes the result
								// null.
								if(ww.targets().get().containsKey(target) &&
										ww.targets().get().get(target).type().get() == TargetType.NEGATIVE) {
									nNegativeCurves.incrementAndGet();
									userSpecifiedNegativeWells.add(currentWellIndex);
									if(excludeNegatives.get()) {
										nNegativeCurvesExcluded.incrementAndGet();
										newRawCurve.clear();
									}
								}
								// Smooth the curve by fitting a spline to it
								if(!newRawCurve.isEmpty()) {
									// The fitted value for raw point k is read from row k, column
									// 0 of the value matrix. The loop below walks the raw curve in
									// the same order so each x is paired with its fitted y.
									SplineResult m = NaturalCubicSplineMatrices.optimizeVpNewton(
											newRawCurve,20,0.01);
									Matrix y = m.getValues();
									List<Vec> dTdP = new LinkedList<Vec>();
									
									int sampCount = 0;
									
									for(Vec t : newRawCurve) {
										// SMOOTH_CURVES is a true constant, so the raw y branch
										// never runs.
										if(SMOOTH_CURVES) {
											dTdP.add(Vecs.xy(t.x(),  y.get(sampCount, 0)));
										} else {
											dTdP.add(Vecs.xy(t.x(),  t.y()));
										}
										sampCount++;
									}									
									curveToAnalyse = (LinkedList<Vec>)dTdP;
								} else {
									curveToAnalyse = null;
								}
							} catch (NoSuchAcquisitionException e) {
								curveToAnalyse = null;
								// Any failure records the message and clears succeeded, which
								// stops the remaining wells.
								newProblems.add(new ProblemDefault(
										e.getMessage(), 
										HIGH_RES_MELT, 
										ProblemSeverity.ERROR));
								succeeded.set(false);
							} catch (IllegalArgumentException e) {
								curveToAnalyse = null;
								newProblems.add(new ProblemDefault(
										e.getMessage(), 
										HIGH_RES_MELT, 
										ProblemSeverity.ERROR));
								succeeded.set(false);						
							}
						}
						Props.acquire();
						try {
							int curProgress = wellsGathered.incrementAndGet();
							// Reported as task 1 of 10 with the fraction of wells gathered; with
							// 48 wells, the 12th to finish gives 0.25 and "Gathering data 12".
							detailedProgressMutable.set(new DetailedProgress(1, 10, (double)curProgress/(double)wellCountV, "Gathering data " + curProgress));
						} finally {
							Props.release();
						}
						return curveToAnalyse;
					}
				}));
			}
		} catch (NoSuchAcquisitionException e) {
			newProblems.add(new ProblemDefault(
					"Acquisitions are not available for target - please check valid data is present, and dyes are calibrated", 
					"HRM Analysis", 
					ProblemSeverity.ERROR));
			problems.get().replace(newProblems);
			stateMutable.set(AnalysisState.ERROR);
			calls.get().clear();
			return;
		}
		
		List<List<Vec>> curvesCalculated = new ArrayList<List<Vec>>(wellCountV);
		
		// get() blocks in submission order; a failed future adds a null entry so indices still
		// match wells, and clears succeeded.
		for(Future<List<Vec>> f : futures) {
			try {
				curvesCalculated.add(f.get());
			} catch (ExecutionException e) {
				curvesCalculated.add(null);
				succeeded.set(false);
			} catch (InterruptedException e) {
				curvesCalculated.add(null);
				succeeded.set(false);
			}
		}
		
		// --
		// Stage 2: do main analysis (clustering)
		// --
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for(List<Vec> l : curvesCalculated) {
			if(l != null && !l.isEmpty()) {
				double minhere = l.get(0).x();
				double maxhere = l.get(l.size()-1).x();
				if(minhere < min) min = minhere;
				if(maxhere > max) max = maxhere;
			}
		}
		
		// Potentially assign negatives to their own cluster if the user
		// said they would automatically cluster them together
		if(clusterNegatives.get()) {
			Set<Integer> toAssignNegatives = new TreeSet<Integer>();
			for(Integer i : userSpecifiedNegativeWells) {
				if(hrmSettings.get().manualGenotypesByWell().get().get(i) == null) {
					toAssignNegatives.add(i);
				}
			}
			if(toAssignNegatives.size() > 0) { 
				// Lock resources while the negative genotype is found or added
				// and assigned to the wells
				Props.acquire();
				try {
					// Add new genotype, if needed
					HRMGenotype newGenotype = new HRMAutoGenotypeDefault();
					newGenotype.name().set("Negative");
					newGenotype.color().set(Color.red);

					boolean found = false;
					for(HRMGenotype toCheck : hrmSettings.get().genotypes().get()) {
						if(toCheck.equals(newGenotype)) {
							found = true;
							newGenotype = toCheck;
							break;
						}
					}
					
					if(!found) {
						hrmSettings.get().genotypes().get().add(newGenotype);
					}
					
					for(Integer i : toAssignNegatives) {
						hrmSettings.get().manualGenotypesByWell().get().set(i, newGenotype);
					}
				} finally {
					Props.release();
				}
				
				// Stop here once the negatives have been assigned a genotype
				return;
			}
		}
	
		// Output the number of negatives (if more than 0).
		if(nNegativeCurvesExcluded.get() > 0) {
			newProblems.add(PCR.ignorableProblem(
					nNegativeCurvesExcluded.get() + " wells were excluded because they are negative. (see Samples tab)", 
					"Curves", 
					ProblemSeverity.INFO, 
					excludeNegatives,
					"Exclude negatives"));
		} else if(nNegativeCurves.get() > 0) {
			newProblems.add(PCR.ignorableProblem(
					"There are " + nNegativeCurves.get() + " negative samples.", 
					"Curves", 
					ProblemSeverity.INFO, 
					excludeNegatives,
					"Exclude negatives"));
		}
		// Worked example: min 60 and max 100 give range 40 and quarter 10, so i1 may become 65..70
		// and i2 90..95. With min 50 and max 100 the quarter is 12.5, which is above 10, so the
		// inner ends become 60 and 90: i1 becomes 56.25..60 and i2 90..93.75.
		if(min < max) {
			double range = max - min;
			double newMax = min + range/4.0;
			double newMin = max - range/4.0;
			if(range/4.0 > 10.0) {
				newMax = min + 10.0;
				newMin = max - 10.0;
			}
			temperatureSpanMutable.set(new IntervalThresholdImmutable(
					"HRM Temperature Span",
					min, 
					max, 
					0));
			// The settings must hold at least two temperature intervals; each one is moved only
			// when it lies wholly outside [min, max].
			IntervalThreshold i1 = hrmSettings.get().temperatureIntervals().get().get(0);
			IntervalThreshold i2 = hrmSettings.get().temperatureIntervals().get().get(1);
			if(i1.maxVal().get() < min ||
					i1.minVal().get() > max) {
				// Set the default intervals - near the start and the end of the range
				i1.val1().set(min + range/8.0);
				i1.val2().set(newMax);
			}
			if(i2.maxVal().get() < min ||
					i2.minVal().get() > max) {
				i2.val1().set(newMin);
				i2.val2().set(max - range/8.0);
			}
		}
		
		// Finds the first well that has the target and a non-empty curve; if there is none, the
		// run errors.
		int firstWellWithData = -1;
		for(int i = 0; i < sampleDataWells.size() && firstWellWithData < 0; i++) {
			if(!sampleDataWells.get(i).targets().get().containsKey(target)) {
				continue;
			}
			List<Vec> d = curvesCalculated.get(i);
			if(d != null && !d.isEmpty()) {
				firstWellWithData = i;
			}
		}
		if(firstWellWithData == -1) {
			newProblems.add(new ProblemDefault(
					"No wells have melt data for selected target.", 
					HIGH_RES_MELT, 
					ProblemSeverity.ERROR));
			stateMutable.set(AnalysisState.ERROR);
			problems.get().replace(newProblems);
			calls.get().clear();
			return;
		}		
		
		// Execute the clustering task itself
		ArrayList<List<Vec>> wellsList = new ArrayList<List<Vec>>();
		// Receives the per-well curves, with null for skipped wells, along with a progress
		// listener, the cancel flag, the layout and the well count.
		ListAnalysisResult<BayesClusterTree, HRMCall> result = hrmSettings.get().analyseNew(
				wellsList, 
				curvesCalculated,
				new DetailedAnalysisProgressListener() {
			
			@Override
			public void progress(double progressD) {
				// A bare fraction update keeps the current task number, count and name and
				// replaces only the fraction.
				progressMutable.set(progressD);
				DetailedProgress dp = detailedProgressMutable.get();
				detailedProgressMutable.set(new DetailedProgress(dp.nthTask(), dp.nTasks(), progressD, dp.taskName()));
			}

			@Override
			public void progress(DetailedProgress progress) {
				detailedProgressMutable.set(progress);
			}
			
		}, toCancel, this.layout, this.wellCount);
		
		// An unsuccessful result still has its clusters and calls published, but the final state
		// becomes ERROR.
		if(!result.isSuccessful()) {
			succeeded.set(false);
		}
		CList<HRMCluster> newClustersModifiable = new CListDefault<>(); 
		// Pre-filled with nulls so set() by point index works; wells in no cluster stay null.
		CList<HRMCluster> newInferredGenotypesByWellModifiable = new CListDefault<>(result.getResult().size());
		for(int i = 0; i < result.getResult().size(); i++) {
			newInferredGenotypesByWellModifiable.add(null);
		}
		// Must run before displayableEllipse is read below.
		result.getResult().calculateDisplayableEllipses();
		int nTrueClusters = 0;
		// Null nodes are skipped without using up a number, so cluster numbers stay contiguous:
		// nodes [A, null, B] give A number 0 and B number 1.
		for(int i = 0; i < result.getResult().nClusters(); i++) {
			BayesClusterNode n = result.getResult().clusters.get(i);
			HRMGenotype manualGenotype = null;
			if(n != null) {
				// Leaf point indices are used as well indices; the last leaf with a manual
				// genotype decides the cluster's genotype.
				for(int j = 0; j < n.size(); j++) {
					int k = n.getLeaf(j).pointIndex();
					HRMGenotype g = hrmSettings.get().manualGenotypesByWell().get().get(k);
					if(g != null) {
						manualGenotype = g;
					}
				}
				if(manualGenotype != null) {
					// Named and coloured after the manual genotype.
					HRMCluster c = new DefaultHRMCluster(
							manualGenotype.name().get(), 
							nTrueClusters, 
							manualGenotype.color().get(),
							result.getResult().displayableEllipse[i]);
					newClustersModifiable.add(c);
					for(int j = 0; j < n.size(); j++) {
						newInferredGenotypesByWellModifiable.set(
								n.getLeaf(j).pointIndex(),
								c);
					}
				} else {
					// Named "Cluster n" with n one above its number, so the third numbered cluster
					// is "Cluster 3"; no colour is given.
					HRMCluster c = new DefaultHRMCluster(
							"Cluster " + (nTrueClusters+1),
							nTrueClusters,
							result.getResult().displayableEllipse[i]);
					newClustersModifiable.add(c);
					HRMGenotype g2 = new HRMAutoGenotypeDefault();
					g2.name().set(c.name().get());
					for(int j = 0; j < n.size(); j++) {
						newInferredGenotypesByWellModifiable.set(
								n.getLeaf(j).pointIndex(),
								c);
					}
				}
				
				nTrueClusters++;
			}
		}
		
		// Both lists are set only when the new cluster list differs from the current one.
		if(!newClustersModifiable.equals(clustersModifiable.get())) {
			this.clustersModifiable.set(newClustersModifiable);
			this.inferredGenotypesByWellModifiable.set(newInferredGenotypesByWellModifiable);
		}
		
		newProblems.addAll(result.getProblems());

		// Calls, problems and state are written while holding the change system's lock; a
		// cancelled run keeps its old calls but still updates problems and state.
		Props.getPropSystem().getChangeSystem().acquire();
		try {
			if(!toCancel.get()) {
				calls.get().replace(result.getCalls());
			}
			problems.get().replace(newProblems);
			stateMutable.set(succeeded.get() ? AnalysisState.UP_TO_DATE : AnalysisState.ERROR);
		} finally {
			Props.getPropSystem().getChangeSystem().release();
		}
		
		System.out.println("HRM Auto took " + sw.stop() + "s.");
		
	}
	
	public Prop<HRMAutoAnalysisViewSettings> viewSettings() {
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

	public Prop<IntervalThreshold> temperatureSpan() {
		return temperatureSpan;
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
	 * Package-private, so only code in this package can write the state.
	 */
	Prop<AnalysisState> stateMutable() {
		return stateMutable;
	}

	public Prop<CList<HRMCall>> calls() {
		return calls;
	}
	
	/** Transformer to get the calls */
	public final static PathStep<HRMAutoAnalysis, CList<HRMCall>> toCalls =
			new PathStep<HRMAutoAnalysis, CList<HRMCall>>()
	{
		@Override
		public Prop<CList<HRMCall>> transform(HRMAutoAnalysis a) {
			return a.calls();
		}		
	};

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
	
	/** Transformer to get experiment */
	public final static PathStep<HRMAutoAnalysis, Experiment> toExperiment =
			new PathStep<HRMAutoAnalysis, Experiment>()
	{
		@Override
		public Prop<Experiment> transform(HRMAutoAnalysis a) {
			return a.experiment();
		}		
	};
	
	/** Transformer to get the analysis settings as HRMAutoAnalysisSettings. */
	public final static PathStep<HRMAutoAnalysis, HRMAutoAnalysisSettings> toHRMSettings =
			new PathStep<HRMAutoAnalysis, HRMAutoAnalysisSettings>() {
		@Override
		public Prop<HRMAutoAnalysisSettings> transform(HRMAutoAnalysis input) {
			return input.hrmSettings();
		}
	};

	/** Transformer to get the HRM view settings */
	public final static PathStep<HRMAutoAnalysis, HRMAutoAnalysisViewSettings> toViewSettings =
			new PathStep<HRMAutoAnalysis, HRMAutoAnalysisViewSettings>() {
		@Override
		public Prop<HRMAutoAnalysisViewSettings> transform(HRMAutoAnalysis input) {
			return input.viewSettings();
		}
	};
	
	public Prop<HRMAutoAnalysisSettings> hrmSettings() {
		return hrmSettings;
	}

	/**
	 * Releases all six executors, including the main analysis one.
	 */
	@Override
	public void dispose() {
		this.taskExe.dispose();
		this.targetUpdateExe.dispose();
		this.referenceWellUpdateExe.dispose();
		this.resizeExe.dispose();
		this.referenceWellsTaskExe.dispose();
		this.validGenotypesExe.dispose();
	}

	public Prop<CList<HRMCluster>> clusters() {
		return clusters;
	}
	
	/** Transformer to get the HRM clusters */
	public final static PathStep<HRMAutoAnalysis, CList<HRMCluster>> toClusters =
			new PathStep<HRMAutoAnalysis, CList<HRMCluster>>() {
		@Override
		public Prop<CList<HRMCluster>> transform(HRMAutoAnalysis input) {
			return input.clusters();
		}
	};

	public Prop<CList<HRMCluster>> InferredGenotypesByWell() {
		return inferredGenotypesByWell;
	}
	
	/** Transformer to get the HRM genotypes, per well */
	public final static PathStep<HRMAutoAnalysis, CList<HRMCluster>> toInferredGenotypesByWell =
			new PathStep<HRMAutoAnalysis, CList<HRMCluster>>() {
		@Override
		public Prop<CList<HRMCluster>> transform(HRMAutoAnalysis input) {
			return input.InferredGenotypesByWell();
		}
	};

	@Override
	public Prop<DetailedProgress> detailedProgress() {
		return detailedProgress;
	}
	
}
