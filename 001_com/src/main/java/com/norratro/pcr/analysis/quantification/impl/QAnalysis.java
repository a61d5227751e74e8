/*
 * Runs a quantitative PCR analysis over an experiment's finished run and publishes every result as
 * an observable property. The constructor sets up two kinds of property. Path properties follow
 * the experiment, its run and the analysis settings. Synchronous executors keep the per-target
 * settings and quantifier maps keyed to the experiment's targets. A task built on acquisitions,
 * run state, profile, well count, settings and sample data responds by calling callListRespond.
 * That method extracts amplification curves per target in parallel across wells and has each
 * target's settings turn them into calls. It then derives standards quantifiers, relative and
 * absolute quantities, per-dye views and a Cq range, and writes them back while the change system
 * is acquired. Static PathStep members expose these properties to path builders, and dispose shuts
 * down all five executors.
 */
package com.norratro.pcr.analysis.quantification.impl;

import com.norratro.maths.curve.CurveUtils;
import com.norratro.pattern.Layout;
import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.acquisition.SpectralAcquisitions;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.AnalysisState;
import com.norratro.pcr.analysis.DetailedAnalysisProgressListener;
import com.norratro.pcr.analysis.DetailedProgress;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.cq.CQCall;
import com.norratro.pcr.analysis.cq.CQCallList;
import com.norratro.pcr.analysis.cq.CQDyeResult;
import com.norratro.pcr.analysis.cq.CQDyeSettings;
import com.norratro.pcr.analysis.deconvolution.AdaptiveAmplificationCurveSource;
import com.norratro.pcr.analysis.deconvolution.DeconvolutionDataKey;
import com.norratro.pcr.analysis.deconvolution.DeconvolutionDataValue;
import com.norratro.pcr.analysis.quantification.AQCall;
import com.norratro.pcr.analysis.quantification.AQCallList;
import com.norratro.pcr.analysis.quantification.Quantifier;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.SampleDataDefault;
import com.norratro.pcr.wells.SampleTarget;
import com.norratro.pcr.wells.SampleTargetResult;
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.TargetAssignmentList;
import com.norratro.pcr.wells.TargetList;
import com.norratro.pcr.wells.TargetType;
import com.norratro.pcr.wells.Well;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.concurrency.CancellableResponse;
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
import org.tornetro.task.impl.MapKeySyncTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.task.impl.TaskExecutor;
import org.tornetro.transformer.PathStep;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.util.GeneralUtils;
import org.tornetro.util.NewInstanceSource;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;
import org.tornetro.view.info.Illustrated;

/**
 * S is the analysis settings type holding one DS per target, and each DS analyses curves into an
 * R, so results() is typed by what the target settings produce.
 */
public class QAnalysis<S extends QAnalysisSettings<DS>, DS extends CQDyeSettings<R>, R extends CQDyeResult> 
	extends BeanDefault
	implements Analysis
{
	/**
	 * Guards the one-time read of ANALYSE_BY_TIME. It must be declared above CQ_NAME because
	 * static initialisers run in textual order and CQ_NAME calls analyseByTime during class
	 * initialisation.
	 */
	private static Object analyseByTimeLock = new Object();
	
	/**
	 * Null means the resource bundle has not been read yet; after the first call it holds true or
	 * false.
	 */
	private static Boolean ANALYSE_BY_TIME = null;
	private static final Logger logger = GeneralUtils.logger(QAnalysis.class);
	
	/**
	 * Reads "analyse.by.time" once from the bundle named after this class and caches it.
	 * Boolean.parseBoolean yields true only for "true" in any case, so any other text gives false.
	 * MissingResourceException is thrown for a missing bundle or a missing key, and both fall back
	 * to false with a warning.
	 */
	public static boolean analyseByTime()
	{
		synchronized(analyseByTimeLock)
		{
			if(ANALYSE_BY_TIME == null)
			{
				try
				{
					ANALYSE_BY_TIME = Boolean.parseBoolean(
						ResourceBundle.getBundle(QAnalysis.class.getCanonicalName()).getString("analyse.by.time"));
				}
				catch(MissingResourceException mre)
				{
					logger.warning("No analyse.by.time found, defaulting to false");
					ANALYSE_BY_TIME = false;
				}
			}
		}
		
		// Read after the synchronized block; shown code never sets the field back to null, so
		// later calls return the cached value.
		return ANALYSE_BY_TIME;
	}
	
	/**
	 * Fixed at class load: the minutes label when analysing by time, otherwise the standard Cq
	 * string.
	 */
	public final static String CQ_NAME = analyseByTime() ? Messages.getString("QAnalysis.cq_in_minutes") : PCR.CQ_STRING;
	public final static String TIME_UNIT_NAME = Messages.getString("QAnalysis.minutes_abbreviation");
	
	public final static double ISOTHERMAL_TIME_CONSTANT = 60d;
	
	/**
	 * Used when fixed background cycle is enabled: it replaces the target's early cycle count as
	 * the data point count given to the optical analysis.
	 */
	public final static int ADAPTIVE_DECONVOLUTION_FIXED_BACKGROUND_CYCLE_INDEX = 5;
	
	/**
	 * Only callListRespond writes the state. Outside code sees it through the read-only view
	 * below. It starts as PROCESSING.
	 */
	private final Prop<AnalysisState> stateMutable = 
		PropImmutable.editable(AnalysisState.class, "stateMutable", AnalysisState.PROCESSING);
	
	private final Prop<AnalysisState> state = addProp(ViewProp.unmodifiableProp("state", stateMutable));
	
	/**
	 * Progress runs over the whole pass as a fraction. Each target gets an equal slice, filled by
	 * curve extraction and then by call analysis.
	 */
	private final Prop<Double> progressMutable = 
			PropImmutable.editable("progressMutable", 0d);
		
	private final Prop<Double> progress = addProp(ViewProp.unmodifiableProp("progress", progressMutable));
	
	private final Prop<CList<Problem>> problems;
	
	/**
	 * The experiment containing the data being analysed
	 */
	private final Prop<Experiment> experiment;
	
	private final Prop<Acquisitions> acquisitions;
	
	private final Prop<RunState> runState;
	
	private final Prop<Profile> profile;
	
	private final Prop<S> qSettings;
	
	private final Prop<AnalysisSettings> settings;
	
	Prop<ImmutableIcon> illustration;
	
	/**
	 * Result per analysed target from its settings' analyse call, replaced wholesale on each
	 * published pass.
	 */
	private final Prop<CMap<PCRTarget, R>> results;
	
	private final Prop<CMap<PCRTarget, CQCallList>> calls;
	
	private final Prop<CMap<PCRTarget, AQCallList>>	aqCalls;
	
	/**
	 * Per dye, one entry per well index; the entry is null where the well has no target with that
	 * dye.
	 */
	private final Prop<CMap<Dye, CQCallList>> callsByDye;
	
	private final Prop<CMap<Dye, AQCallList>> aqCallsByDye;
	
	private final Prop<CMap<Dye, TargetList>> analysedTargetsByDye;
	
	private final Prop<CMap<Dye, TargetAssignmentList>> assignmentsByDye;
	
	private final Prop<CList<Dye>> analysedDyes;
	
	/**
	 * Starts at (0, 45) and changes only when a pass finds at least one positive call.
	 */
	private final Prop<Vec> cqRangeMutable = 
			PropImmutable.editable(Vec.class, "cqRangeMutable", Vecs.xy(0d, 45d));
		
	private final Prop<Vec> cqRange = addProp(ViewProp.unmodifiableProp("cqRange", cqRangeMutable));
	
	private final Prop<CMap<PCRTarget, Quantifier>> quantifiers;
	
	private final Prop<CList<SampleTargetResult>> sampleTargetResults;
	
	private final Prop<Boolean> rqCalculatedMut;
	
	private final Prop<Boolean> rqCalculated;

	private final Prop<CList<PCRTarget>> analysedTargets;
	
	private final Prop<CList<Sample>> analysedSamples;

	/**
	 * Taken from the run's device summary. It sets how many per-well tasks are submitted per
	 * target, and those tasks index the well list directly.
	 */
	private final Prop<Integer> wellCount;

	private final Prop<String> name;
	
	private final Prop<String> description;
	
	/**
	 * Stamped with the construction time but editable afterwards.
	 */
	private final Prop<DateTime> creationTime = editable("creationTime", new DateTime());
	@Override
	public Prop<DateTime> creationTime() {return creationTime;}
	
	private final Prop<QAnalysisViewSettings> viewSettings;
	
	private final Prop<QAnalysisViewSettingsTransient> viewSettingsTransient;
	
	private final TaskExecutor taskExe;
	
	private final SynchronousTaskExecutor wellCountExe;
	
	private final SynchronousTaskExecutor targetSettingsSyncExe;
	
	private final SynchronousTaskExecutor quantifiersSyncExe;

	private final SynchronousTaskExecutor resizeExe;
	
	/**
	 * Builds the properties, then the executors. The raw settings argument, not the qSettings
	 * prop, supplies new target settings to the sync task.
	 */
	public QAnalysis(Class<S> qClass, Class<DS> tClass, Class<R> rClass,
		Experiment experiment, S settings, String defaultName)
	{		
		// Must come first because settings, illustration and the target settings paths all read
		// through qSettings.
		qSettings = editable(qClass, "qSettings", settings);
		
		// Exposes the same settings object under the AnalysisSettings type required by the
		// Analysis interface.
		this.settings = createSuper(AnalysisSettings.class, "settings", qSettings);
		
		this.experiment = create(Experiment.class, "experiment", experiment);

		// Follows experiment, then run, then summary, then well count from the constructor
		// argument, with a read-only processor so it cannot be set through this prop.
		wellCount = PathPropBuilder.from(Integer.class, "wellCount", 
				experiment, ReadOnlyProcessor.<Integer>get())
			.via(Experiment.toRun)
			.via(Run.toSummary)
			.to(DeviceSummary.toWellCount);

		// Follows the current qSettings, so changing the settings object changes the illustration.
		illustration = 
			addProp(PathPropBuilder.from(ImmutableIcon.class, this)
				.via(toQSettings())
				.to(Illustrated.toIllustration));
		
		viewSettings = 
			editable(QAnalysisViewSettings.class, "viewSettings", new QAnalysisViewSettings());
		
		viewSettingsTransient = 
				create(QAnalysisViewSettingsTransient.class, "viewSettingsTransient", new QAnalysisViewSettingsTransient());
		
		name = create("name", defaultName);
		
		description = editable("description", "");
		
		Prop<SampleData> sampleData =
				PathPropBuilder.from(SampleData.class, this)
					.via(toExperiment)
					.to(Experiment.toSampleData);
		
		/**
		 * Synchronise well count with the number of wells in the experiment layout
		 */
		Task wellCountTask = SampleDataDefault.wellUpdateTask(sampleData, wellCount);
		// Runs the well update task built from the sample data path and the well count prop.
		wellCountExe = new SynchronousTaskExecutor(wellCountTask);

		/**
		 * List of all the targets in the experiment
		 */
		Prop<CList<PCRTarget>> targetsInExperiment = 
				PathPropBuilder.listFrom(PCRTarget.class, this)
					.via(toExperiment)
					.via(Experiment.toSampleData)
					.to(SampleData.toTargets);
		
		/**
		 * The target settings belonging to this analysis
		 */
		Prop<CMap<PCRTarget, DS>> targetSettings = 
				PathPropBuilder.mapFrom(PCRTarget.class, tClass, this)
					.via(toQSettings())
					.to(QAnalysisSettings.Paths.toTargetSettings());
		
		/**
		 * The quantifiers assigned to each target
		 */
		Prop<CMap<PCRTarget, Quantifier>> quantifiers = 
				PathPropBuilder.mapFrom(PCRTarget.class, Quantifier.class, this)
					.via(toQSettings())
					.to(QAnalysisSettings.toQuantifiers);
		
		/**
		 * Synchronise targetSettings with the set of targets
		 */
		MapKeySyncTask targetSettingsSyncTask = 
			new MapKeySyncTask<PCRTarget, DS>(targetsInExperiment, targetSettings,
				settings.targetSettingsSource());
		// Keeps the target settings map keyed by the experiment's targets, creating entries for
		// new targets from the settings' own source.
		targetSettingsSyncExe = new SynchronousTaskExecutor(targetSettingsSyncTask);
		
		/**
		 * Synchronise quantifiers with the set of targets
		 */
		MapKeySyncTask quantifiersSyncTask = 
			new MapKeySyncTask<PCRTarget, Quantifier>(targetsInExperiment, quantifiers,
					NewInstanceSource.create(EfficiencyQuantifier.class));
		// New targets get a fresh EfficiencyQuantifier as their default quantifier.
		quantifiersSyncExe = new SynchronousTaskExecutor(quantifiersSyncTask);
		
		// Acquisitions, run state and profile are path props from the experiment argument and are
		// inputs to the analysis task below.
		this.acquisitions = PathPropBuilder.from(Acquisitions.class, experiment)
			.via(Experiment.toRun).to(Run.toAcquisitions);

		this.runState = PathPropBuilder.from(RunState.class, experiment)
			.via(Experiment.toRun).to(Run.toState);
		
		this.profile = PathPropBuilder.from(Profile.class, experiment)
				.to(Experiment.toProfile);
		
		// Output containers start empty and are filled only by callListRespond.
		calls = createMap(PCRTarget.class, CQCallList.class, "calls");
		
		aqCalls = createMap(PCRTarget.class, AQCallList.class, "aqCalls");
		
		this.quantifiers = createMap(PCRTarget.class, Quantifier.class, "quantifiers");
		
		this.results = createMap(PCRTarget.class, rClass, "results");
		
		analysedTargets = createList(PCRTarget.class, "analysedTargets");

		analysedSamples = createList(Sample.class, "analysedSamples");
		
		analysedDyes = createList(Dye.class, "analysedDyes");
		
		problems = createList(Problem.class, "problems");

		callsByDye = createMap(Dye.class, CQCallList.class, "callsByDye");
		
		aqCallsByDye = createMap(Dye.class, AQCallList.class, "aqCallsByDye");
		
		analysedTargetsByDye = createMap(Dye.class, TargetList.class, "analysedTargetsByDye");
		
		assignmentsByDye = createMap(Dye.class, TargetAssignmentList.class, "assignmentsByDye");
		
		sampleTargetResults = createList(SampleTargetResult.class, "sampleTargetResults");

		rqCalculatedMut = 
				PropImmutable.editable(Boolean.class, "rqCalculatedMut", false);
			
		rqCalculated = addProp(ViewProp.unmodifiableProp("rqCalculated", rqCalculatedMut));
		
		// Any change to one of these six props leads to callListRespond with a cancellation flag.
		// The flag is checked before results are published, so a cancelled pass writes no results.
		Task callTask = 
				BuildTask.on(acquisitions, runState, profile, wellCount, settings, sampleData)
						.withResponse(
						new CancellableResponse()
						{
							@Override
							public void respond(AtomicBoolean cancelled)
							{
								callListRespond(cancelled);
							}
						});
		
		// TaskExecutor, not the synchronous kind, runs the analysis task.
		taskExe = new TaskExecutor(callTask);
		
		// Built from the exclusion list reached through qSettings and a reference to the
		// experiment prop.
		this.resizeExe = AnalysisExclusionList.makeResizeExecutor(
				Props.from(AnalysisExclusionList.class, this).via(toQSettings()).to(QAnalysisSettings.toExclusions),
				ReferenceDefault.create(this.experiment));
	}
	
	/**
	 * One full analysis pass. It computes everything into local collections first and touches the
	 * published props only at the end, under the change system lock. Early exits are the run not
	 * being finished and settings quantifiers needing conversion. Most downstream steps run only
	 * if every curve and analysis succeeded, no target produced an empty call list and the pass
	 * was not cancelled.
	 */
	private void 
		callListRespond(AtomicBoolean cancelled) 
	{
		/**
		 * Clear problems from any previous analysis
		 */
		problems.get().clear();
		
		/**
		 * No analysis if run has not finished
		 */
		if(runState.get() != RunState.AFTER_EXECUTION)
		{
			// Previous results stay as they were; only problems are cleared and the state changes.
			stateMutable.set(AnalysisState.WAITING_FOR_DATA);
		}
		else
		{
			stateMutable.set(AnalysisState.PROCESSING);
			progressMutable.set(0d);			
			// Shared with the worker threads, so it is atomic. Once false, remaining well tasks
			// skip their work and later stages are skipped.
			AtomicBoolean fullSuccess = new AtomicBoolean(true);
			// Set once any target yields an empty call list and not reset within the pass.
			boolean hasEmptyCLs = false;
			Acquisitions acq = acquisitions.get();
			Profile profiles = profile.get();
			
			// Sample-data targets that appear in at least one well, in sample-data order; targets
			// in no well are not analysed.
			List<PCRTarget> targetsInWells = 
				new ArrayList<PCRTarget>(experiment().get().sampleData().get().targets().get().size());
			
			// Copied so the index used by workers, by the call lists and by the layout lookup
			// refers to the same well throughout the pass.
			List<Well> undeletedWells =
				new ArrayList<Well>(experiment().get().sampleData().get().wells().get());
			
			for(PCRTarget target : experiment().get().sampleData().get().targets().get())
			{
				wellLoop:
				for(Well w : undeletedWells)
				{
					if(w.targets().get().containsKey(target))
					{
						// Stops after the first matching well so each target is added once.
						targetsInWells.add(target);
						break wellLoop;
					}
				}
			}
			
			List<PCRTarget> analysedTargetList = new ArrayList<PCRTarget>();
			
			List<Sample> analysedSampleList = new ArrayList<Sample>(
				experiment().get().sampleData().get().samples().get());
			
			Sample referenceSample = qSettings.get().referenceSample().get();
			
			// A reference sample not among the experiment's samples is treated as absent, so
			// calculateRQ receives null.
			if(!analysedSampleList.contains(referenceSample))
			{
				referenceSample = null;
			}
			
			AnalysisExclusionList exclusions = qSettings.get().exclusions().get();
			
			Map<PCRTarget, R> rMap =
				new HashMap<PCRTarget, R>();
			
			Map<PCRTarget, List<CQCall>> callMapCQ = 
					new HashMap<PCRTarget, List<CQCall>>();
			
			Map<PCRTarget, List<AQCall>> callMapAQ; //empty until CQCall's are calculated
				
			List<Problem> newProblems = 
					new ArrayList<Problem>();
			
			// Sentinels only; the range is applied only if atLeastOnePositive became true.
			double minCQ = Double.MAX_VALUE;
			double maxCQ = Double.MIN_VALUE;
			boolean atLeastOnePositive = false;
			// Snapshot that shadows the field. Worker tasks use indexes 0 to wellCount - 1 into
			// sets and undeletedWells, so it must not exceed the number of wells.
			int wellCount = this.wellCount.get();
			
			// Per-well dye sets copied up front so worker threads read a fixed snapshot by well
			// index.
			List<Set<Dye>> sets = new ArrayList<Set<Dye>>();
			for(Well w : undeletedWells)
			{
				sets.add(new HashSet<Dye>(w.dyeToAssignments().get().keySet()));
			}

			// Each target's settings are prepared for the run while Props is acquired. This relies
			// on every target having a targetSettings entry; a missing one fails here on the get.
			Props.acquire();
			try
			{
				for(PCRTarget t : experiment().get().sampleData().get().targets().get())
				{
					DS  settings = qSettings().get().targetSettings().get().get(t); 
					settings.doSettingsForRun((Run) experiment().get().run().get());
				}
			}
			finally
			{
				Props.release();
			}
			
			QAnalysisSettings<DS> qaSettings = qSettings.get();
			boolean deconvolve = qaSettings.enableAdaptiveDeconvolution().get();
			boolean fixedBackgroundCurve = qaSettings.fixedAdaptiveDeconvolutionBackgroundCycle().get();
			
			// One curve source for the whole pass, shared by all worker tasks of every target.
			AdaptiveAmplificationCurveSource aaCurves =
					new AdaptiveAmplificationCurveSource(experiment.get(),
							deconvolve,
							qaSettings.beta().get(), qaSettings.theta().get(), qaSettings.nSteps().get(), 
							qaSettings.ignoreWavelengthsBelow().get(), qaSettings.initialStepSize().get());
			
			// One slot per well, null until the first target that uses the well fills it. Targets
			// are processed one after another and each target has one task per well, so no two
			// tasks write the same slot at once. The result is then reused by later targets in
			// that well.
			List<CMap<DeconvolutionDataKey, DeconvolutionDataValue>> deconvolutionData = Collections.synchronizedList(new ArrayList<CMap<DeconvolutionDataKey, DeconvolutionDataValue>>());
			
			for(Well w : undeletedWells)
				deconvolutionData.add(null);
			
			// Share of each target's progress slice given to curve extraction: 0.9 with
			// deconvolution, 0.05 without. The call analysis fills the rest.
			final double preDone = deconvolve ? 0.9 : 0.05;
			
			int targetCount = targetsInWells.size();
			int tCount = 0;
			for(final PCRTarget t : targetsInWells)
			{	
				final Dye target = t.dye().get();
				// Example: with 4 targets, the third gets start 0.5 and increment 0.25.
				final double start = (double) tCount
						/ (double) targetCount;
				final double increment = (double) 1d / (double) targetCount;
				List<Future<List<Vec>>> vList =
						new ArrayList<Future<List<Vec>>>(wellCount);
				
				final AtomicInteger wellsDeconvoluted = new AtomicInteger(0);
				
				// One Callable per well index, submitted to the shared analysis executor service.
				// Its future keeps the well's position in vList.
				for(int i = 0; i < wellCount; i++)
				{
					final int wellIndex = i;					
					vList.add(PCR.getAnalysisExecutorService().submit(new Callable<List<Vec>>()
					{
			
						@Override
						public List<Vec> call() throws Exception
						{
							Set<Dye> wellDyes = sets.get(wellIndex);
							Well w = undeletedWells.get(wellIndex);
							
							// A skipped well returns null so its position in the curve list is
							// kept. Wells are skipped after an earlier failure, when the well
							// lacks this target, or when the well is excluded.
							if(fullSuccess.get() && 
									w.targets().get().containsKey(t) && 
									!exclusions.excluded(wellIndex))
							{
								try
								{
									// Deconvolution uses the well's full dye set, so one result
									// serves every target in that well.
									if(deconvolutionData.get(wellIndex) == null)
									{
										int dataPoints = qSettings.get().targetSettings().get().get(t).earlyCycleCount().get();
										
										if(fixedBackgroundCurve)
											dataPoints = ADAPTIVE_DECONVOLUTION_FIXED_BACKGROUND_CYCLE_INDEX;
										
										// The optical analysis listener discards its progress
										// reports; progress advances per finished well below
										// instead.
										deconvolutionData.set(wellIndex,
												aaCurves.analyseOpticalData(acq, wellDyes, profiles, wellIndex,
														dataPoints, new DetailedAnalysisProgressListener()
												{
													
													@Override
													public void
														progress(double progress)
													{
													}
	
													@Override
													public void progress(
															DetailedProgress progress)
													{
													}
													
												}));
									}
									
									// The cast assumes spectral acquisitions. A ClassCastException
									// would surface as an ExecutionException in the gathering
									// loop.
									List<Vec> l = analyseByTime() ? aaCurves.amplificationCurveByTime(profiles,(SpectralAcquisitions) acq, target, wellDyes, wellIndex, 
											deconvolutionData.get(wellIndex))
											:  aaCurves.amplificationCurve(profiles,(SpectralAcquisitions) acq, target, wellDyes, wellIndex, 
											deconvolutionData.get(wellIndex));
	
									int val = wellsDeconvoluted.incrementAndGet();
									
									// Example: start 0.25, increment 0.25, preDone 0.9, 96 wells
									// and val 48 give 0.25 + 0.25 × 0.9 × 49/96 ≈ 0.365.
									progressMutable.set(
										start + increment * (preDone * (((double) (val + 1)) / (double) wellCount)));
	
									return l;
								}
								catch(NoSuchAcquisitionException nsae)
								{
									// Either exception becomes an ERROR problem, marks the pass
									// failed and leaves a null curve.
									Problem p = new ProblemDefault(nsae.getMessage(),
											Messages.getString("QAnalysis.cq_analysis"), Problem.ProblemSeverity.ERROR);
									
									// newProblems is a plain ArrayList shared by worker threads,
									// so each add synchronises on it.
									synchronized(newProblems)
									{
										newProblems.add(p);
									}								
									
									fullSuccess.set(false);									
									return null;
								}
								catch(IllegalArgumentException iae)
								{
									Problem p = new ProblemDefault(iae.getMessage(),
											Messages.getString("QAnalysis.cq_analysis"), Problem.ProblemSeverity.ERROR);									
								
									synchronized(newProblems)
									{
										newProblems.add(p);
									}	
									fullSuccess.set(false);									
									return null;								
								}
							}
							else
							{
								return null;
							}
						}
						
					}));
				}
				
				List<List<Vec>> curves = new ArrayList<List<Vec>>(wellCount);
				
				// Futures are read in submission order, so curves[i] is well i. Each get blocks
				// until that well's task ends.
				for(Future<List<Vec>> curveFuture : vList)
				{
					try
					{
						curves.add(curveFuture.get());
					}
					catch (ExecutionException e)
					{
						curves.add(null);
						
						e.printStackTrace();
						
						synchronized(newProblems)
						{
							newProblems.add(new ProblemDefault(
								e.getCause().getMessage(), 
								Messages.getString("QAnalysis.cq_analysis"), Problem.ProblemSeverity.ERROR));
						}
						fullSuccess.set(false);
					}
					catch (InterruptedException e)
					{
						curves.add(null);
						fullSuccess.set(false);
					}
				}
				
				// Shifts every curve so the earliest first time point across wells becomes zero.
				// Example: first points at 3.5, 2.0 and 4.1 become 1.5, 0 and 2.1. If no curve is
				// non-empty, nothing is shifted.
				if(analyseByTime())
				{
					double earliestDataPoint = Double.POSITIVE_INFINITY;
					
					for(List<Vec> l : curves)
					{
						if((l != null) && l.size() > 0 && l.get(0).x() < earliestDataPoint)
						{
							earliestDataPoint = l.get(0).x();
						}
					}
					
					for(int i = 0; i < curves.size(); i++)
					{
						List<Vec> l = curves.get(i);
						if((l != null) && l.size() > 0)
						{
							curves.set(i, CurveUtils.translate(l, Vecs.xy(-earliestDataPoint, 0d)));
						}
					}
				}
				
				// A target without settings is skipped entirely: it gets no calls, no result and
				// is not counted as analysed.
				DS settings = qSettings.get().targetSettings().get().get(t);
				
				
				if(settings != null)
				{
					// The curve correction mode must be set before analyse, which uses it.
					settings.useCurveCorrectionMode(qSettings.get().curveCorrectionMode().get());
				
					ListAnalysisResult<R, CQCall> analysis = 
						settings.analyse(target, curves, new ListAnalysis.AnalysisProgressListener()
						{
							@Override
							public void 
								progress(double val)
							{
								// Maps the analysis fraction into the rest of the slice. Example:
								// preDone 0.05 and val 0.5 give 0.525; with start 0.5 and
								// increment 0.5, progress is 0.7625.
								double p = preDone + (1d - preDone) * val;
								progressMutable.set(start + increment * p);
							}
						}, cancelled);
					
					if(!analysis.isSuccessful())
					{
						fullSuccess.set(false);
					}
					
					List<CQCall> l = analysis.getCalls();
	
					if(l.isEmpty())
					{
						hasEmptyCLs = true;
					}
										
					//Record any control failures
					if(fullSuccess.get() && !hasEmptyCLs)
					{
						Iterator<Well> wellItr = undeletedWells.iterator();
						Iterator<CQCall> callItr = l.iterator();
						
						int wellNumber = 0;
						Layout layout = experiment.get().run().get().layout().get();
						int layoutSize = undeletedWells.size();
						while(wellItr.hasNext() && callItr.hasNext())
						{
							Well w = wellItr.next();
							
							TAControl control = w.dyeToAssignments().get().get(target);
							CQCall call = callItr.next();
							
							controlsCheck(control, call, newProblems, 
									layout.position(wellNumber, layoutSize).name());
							
							wellNumber++;
						}
					}
					
					// Tracks the Cq extremes over positive, non-null calls across all targets for
					// cqRange.
					for(CQCall c : l)
					{
						if((c != null) && c.positive().get())
						{
							atLeastOnePositive = true;
							
							double cq = c.cq().get();
							
							if(cq < minCQ)
							{
								minCQ = cq;
							}
							
							if(cq > maxCQ)
							{
								maxCQ = cq;
							}
						}
					}
	
					// Worker tasks have all finished by now, so no lock is needed here.
					newProblems.addAll(analysis.getProblems());
					
					callMapCQ.put(t, l);
					
					analysedTargetList.add(t);
					
					rMap.put(t, analysis.getResult());
				}
				
				tCount++;
			}
			
			boolean rqCalculated = false;
			
			// Copy of the settings' quantifiers, so later edits to this map do not change settings
			// until they are written back.
			Map<PCRTarget, Quantifier> originalQuantifiers = new HashMap<>(qSettings().get().quantifiers().get());
			Map<PCRTarget, Quantifier> newQuantifiers = new HashMap<>();
			
			boolean derivedQuantifiers = false;
			
			// Every StandardsQuantifier stored in settings is wrapped in a new
			// EfficiencyQuantifier that imports it.
			for(PCRTarget pt : originalQuantifiers.keySet())
			{
				Quantifier q = originalQuantifiers.get(pt);
				
				if((q instanceof StandardsQuantifier))
				{
					EfficiencyQuantifier derived = new EfficiencyQuantifier();
					
					derived.importedStandardsQuantifier().set((StandardsQuantifier) q);
					newQuantifiers.put(pt, derived);
					derivedQuantifiers = true;
				}
				else
				{
					newQuantifiers.put(pt, q);
				}
			}
			
			// After converting, the new map is written to settings and the pass ends. Nothing is
			// published, newProblems is dropped, problems stay cleared and state stays PROCESSING.
			if(derivedQuantifiers)
			{
				qSettings().get().quantifiers().get().replace(newQuantifiers);
				return;
			}
							
			
			List<SampleTargetResult> sampleTargetResultList;
			
			if(!hasEmptyCLs && fullSuccess.get() && !cancelled.get())
			{
				//calculate samples
				Map<SampleTarget, List<CQCall>> map = buildCQCallListMap(undeletedWells, callMapCQ, newProblems);
				
				Map<PCRTarget, Quantifier> derivedQuantifierMap = 
						buildStandardsQuantifiers(analysedTargetList, undeletedWells, callMapCQ, newProblems, originalQuantifiers);
				
				// Derived quantifiers from earlier passes are removed and replaced by those built
				// from this pass's standards. Targets without usable standards lose their derived
				// quantifier.
				Iterator<Quantifier> qItr = originalQuantifiers.values().iterator();
				while(qItr.hasNext())
				{
					Quantifier q = qItr.next();
					
					if(q.derived())
					{
						qItr.remove();
					}
				}

				for(PCRTarget pt : derivedQuantifierMap.keySet())
				{
					originalQuantifiers.put(pt, derivedQuantifierMap.get(pt));
				}
				
				// The RQ result gives the per-sample-target results and whether RQ was actually
				// calculated.
				RQAnalysis.RQResult rqResult =
						RQAnalysis.calculateRQ(originalQuantifiers, targetsInWells, analysedSampleList, referenceSample, map);
				
				sampleTargetResultList = rqResult.sampleTargetResults();
				rqCalculated = rqResult.rqCalculated();
				
				callMapAQ = AQAnalysisUtils.calculateAQ(originalQuantifiers, targetsInWells, callMapCQ);
				
			}
			else
			{
				// On failure, empty or cancelled passes, sample results and AQ calls are published
				// empty.
				sampleTargetResultList = new ArrayList<SampleTargetResult>();
				callMapAQ = new HashMap<PCRTarget, List<AQCall>>();
			}
			
			// Dyes in first-seen order of analysed targets. The TreeSet only removes duplicates,
			// and with no comparator it needs Dye to be Comparable.
			SortedSet<Dye> dyeSet = new TreeSet<Dye>();
			List<Dye> analysedDyeList = new ArrayList<Dye>(analysedTargetList.size());
			
			for(PCRTarget pt : analysedTargetList)
			{
				Dye d = pt.dye().get();
				
				if(d != null)
				{
					if(!dyeSet.contains(d))
					{
						analysedDyeList.add(d);
						dyeSet.add(d);
					}
				}
			}
			
			Map<Dye, List<CQCall>> callsByDyeMap = new HashMap<Dye, List<CQCall>>();
			
			Map<Dye, List<AQCall>> aqCallsByDyeMap = new HashMap<Dye, List<AQCall>>();
			
			Map<Dye, List<PCRTarget>> callsTargetByDyeMap = new HashMap<Dye, List<PCRTarget>>();
			
			Map<Dye, List<TAControl>> assignmentsByDyeMap = new HashMap<Dye, List<TAControl>>();
			
			// Builds per-dye lists indexed by well. If a well holds several targets of one dye,
			// the last one in the map's iteration order is used.
			if(!hasEmptyCLs && fullSuccess.get() && !cancelled.get())
			{
				for(Dye d : analysedDyeList)
				{
					List<CQCall> l = new ArrayList<CQCall>(wellCount);
					List<AQCall> m = new ArrayList<AQCall>(wellCount);
					List<PCRTarget> t = new ArrayList<PCRTarget>(wellCount);
					List<TAControl> s = new ArrayList<TAControl>(wellCount);
					
					for(int j = 0; j < wellCount; j++)
					{
						Well w = undeletedWells.get(j);
						
						CQCall call = null;
						AQCall aqCall = null;
						PCRTarget target = null;
						TAControl control = null;
						
						Map<PCRTarget, TAControl> assigns = w.targets().get();
						
						for(PCRTarget pct : assigns.keySet())
						{
							if(d.equals(pct.dye().get()))
							{
								call = callMapCQ.get(pct).get(j);
								aqCall = callMapAQ.get(pct).get(j);
								target = pct;
								control = assigns.get(pct);
							}
						}
						
						l.add(call);
						m.add(aqCall);
						t.add(target);
						s.add(control);
					}
					
					callsByDyeMap.put(d, l);
					aqCallsByDyeMap.put(d, m);
					callsTargetByDyeMap.put(d, t);
					assignmentsByDyeMap.put(d, s);
				}
			}
			
			/**
			 * Update results
			 */
			Props.getPropSystem().getChangeSystem().acquire();
			try
			{
				// A cancelled pass publishes no results, but problems and state are still updated
				// below.
				if(!cancelled.get())
				{
					// Entries for targets missing from this pass keep their previous call lists.
					// AQ lists are written only where calculateAQ produced one.
					for(PCRTarget t : callMapCQ.keySet())
					{
						CQCallList cl = new CQCallList();
						cl.replace(callMapCQ.get(t));
						
						calls.get().put(t, cl);
						
						AQCallList aq = new AQCallList();
						List<AQCall> aqList = callMapAQ.get(t);
						if(aqList != null)
						{
							aq.replace(aqList);							
							aqCalls.get().put(t, aq);
						}
					}
					
					// Per-dye maps are cleared and rebuilt only on a fully successful pass;
					// otherwise they keep the previous contents.
					if(!hasEmptyCLs && fullSuccess.get() && !cancelled.get())
					{
						callsByDye.get().clear();
						aqCallsByDye.get().clear();
						analysedTargetsByDye.get().clear();
						assignmentsByDye.get().clear();
						
						for(Dye d : analysedDyeList)
						{
							CQCallList c = new CQCallList();
							c.replace(callsByDyeMap.get(d));
							callsByDye.get().put(d, c);
							
							AQCallList aq = new AQCallList();
							aq.replace(aqCallsByDyeMap.get(d));
							aqCallsByDye.get().put(d, aq);
							
							TargetList t = new TargetList();
							t.replace(callsTargetByDyeMap.get(d));
							analysedTargetsByDye.get().put(d, t);
							
							TargetAssignmentList a = new TargetAssignmentList();
							a.replace(assignmentsByDyeMap.get(d));
							assignmentsByDye.get().put(d, a);
						}
					}
					
					results().get().replace(rMap);
					
					sampleTargetResults().get().replace(sampleTargetResultList);
					
					rqCalculatedMut.set(rqCalculated);
					
					quantifiers().get().replace(originalQuantifiers);
					
					// These lists are replaced only when their contents differ from the new ones.
					if(!analysedTargets.get().equals(analysedTargetList))
					{
						analysedTargets.get().replace(analysedTargetList);
					}
					
					if(!analysedSamples.get().equals(analysedSampleList))
					{
						analysedSamples.get().replace(analysedSampleList);
					}
					
					if(!analysedDyes().get().equals(analysedDyeList))
					{
						analysedDyes().get().replace(analysedDyeList);
					}
					
					if(atLeastOnePositive)
					{
						// Keeps the range at least 0.1 wide. Example: min 24.98 and max 25.02
						// become 24.95 and 25.05 around midpoint 25.
						if(Math.abs(maxCQ - minCQ) < 0.1)
						{
							double midPoint = (minCQ + maxCQ) / 2d;
							
							minCQ = midPoint - 0.05;
							maxCQ = midPoint + 0.05;
						}
						
						cqRangeMutable.set(Vecs.xy(minCQ, maxCQ));
					}
				}
				
				problems.get().replace(newProblems);
				
				// A cancelled pass with no failure still ends as UP_TO_DATE.
				stateMutable.set(fullSuccess.get() ? AnalysisState.UP_TO_DATE : AnalysisState.ERROR);
			}
			finally
			{		
				Props.getPropSystem().getChangeSystem().release();
			}
		}
	}
	
	/**
	 * Appends the control's Cq test problems for one well. It does nothing when the well has no
	 * assignment for the dye or no call.
	 */
	private void
		controlsCheck(TAControl control, CQCall call, List<Problem> newProblems, String position)
	{
		if((control != null) && (call != null))
		{
			newProblems.addAll(control.cqTest(call.cq().get(), position));
		}
	}
	
	/**
	 * Collects (log10 quantity, Cq) points per target from STANDARD wells with positive calls.
	 * Example: quantity 1000 with Cq 20 gives (3, 20); quantity 0 gives negative infinity. It
	 * needs a call list in callMapCQ for every target assigned in a standard well.
	 */
	private static Map<PCRTarget, Quantifier> 
		buildStandardsQuantifiers(List<PCRTarget> analysedTargets, List<Well> wells, 
				Map<PCRTarget, List<CQCall>> callMapCQ,
				List<Problem> newProblems,
				Map<PCRTarget, Quantifier> quantifiers)
	{
		Map<PCRTarget, List<Vec>> vecMap = new HashMap<PCRTarget, List<Vec>>();
		
		int index = 0;
		for(Well w : wells)
		{
			Map<PCRTarget, TAControl> assignments = w.targets().get();
			
			for(PCRTarget pt : assignments.keySet())
			{
				TAControl tac = assignments.get(pt);
				
				if((tac != null) && (tac.type().get() == TargetType.STANDARD))
				{
					double val = tac.quantity().get();
					CQCall call = callMapCQ.get(pt).get(index);
					
					if((call != null) && call.positive().get())
					{
						List<Vec> v = vecMap.get(pt);
						
						if(v == null)
						{
							v = new LinkedList<Vec>();
							
							vecMap.put(pt, v);
						}
								
						double concLog = Math.log10(val);
						
						v.add(Vecs.xy(concLog, call.cq().get()));
					}
					else
					{
						// The well number in the message is the 1-based well index.
						newProblems.add(new ProblemDefault(
								Messages.getString("QAnalysis.no_amplification_error_message1") + (index + 1) + Messages.getString("QAnalysis.no_amplification_error_message2") + pt, 
								Messages.getString("QAnalysis.standards_analysis"), Problem.ProblemSeverity.WARNING));	
					}
				}
			}
			
			index++;
		}
		
		Map<PCRTarget, Quantifier> standards = new HashMap<PCRTarget, Quantifier>();
		
		for(PCRTarget pct : analysedTargets)
		{
			// Gets null points for a target with no positive standards. A null result becomes an
			// INFO problem and the target gets no standards quantifier.
			StandardsQuantifier sq = StandardsQuantifier.create(vecMap.get(pct),
					quantifiers.get(pct));
			
			if(sq != null)
			{
				standards.put(pct, sq);
			}
			else
			{
				newProblems.add(new ProblemDefault(
						Messages.getString("QAnalysis.insufficient_standards_error_message") + pct,
						Messages.getString("QAnalysis.standards_analysis"), Problem.ProblemSeverity.INFO));	
			}
		}
		
		return standards;
	}
	
	/**
	 * Groups positive calls of UNKNOWN wells that have a sample by sample and target. A positive
	 * call in a NEGATIVE well adds a warning with the 1-based well number. Each list in callMapCQ
	 * must have an entry for every well index.
	 */
	private static Map<SampleTarget, List<CQCall>> 
		buildCQCallListMap(List<Well> undeletedWells, Map<PCRTarget, List<CQCall>> callMapCQ, List<Problem> newProblems)
	{
		Map<SampleTarget, List<CQCall>> map = new HashMap<SampleTarget, List<CQCall>>();
		
		for(PCRTarget pct : callMapCQ.keySet())
		{
			List<CQCall> cl = callMapCQ.get(pct);
			
			for(int i = 0; i < undeletedWells.size(); i++)
			{
				CQCall c = cl.get(i);
				Well w = undeletedWells.get(i);
				Sample s = w.sample().get();
				TAControl control = w.targets().get().get(pct);
				
				if((w != null) && (c != null) && c.positive().get() && (control != null))
				{
					TargetType type = control.type().get();
					
					if(type == TargetType.UNKNOWN)
					{
						if(s != null)
						{
							SampleTarget st = new SampleTarget(s, pct);
							
							List<CQCall> sampleCl = map.get(st);
							
							if(sampleCl == null)
							{
								sampleCl = new ArrayList<CQCall>();
								map.put(st, sampleCl);
							}
							
							sampleCl.add(c);
						}
					}
					else if(type == TargetType.NEGATIVE)
					{
						newProblems.add(new ProblemDefault(
							Messages.getString("QAnalysis.amplification_of_negative_error_message1") + (i + 1) + Messages.getString("QAnalysis.amplification_of_negative_error_message2") + pct,
							Messages.getString("QAnalysis.quantification_analysis"),
							Problem.ProblemSeverity.WARNING));
					}
				}
			}
		}
		
		return map;
	}
	
	/**
	 * The accessors return the read-only views; the mutable props behind them stay private.
	 */
	@Override
	public Prop<AnalysisState> state()
	{
		return state;
	}

	@Override
	public Prop<Double> progress()
	{
		return progress;
	}

	@Override
	public Prop<CList<Problem>> problems()
	{
		return problems;
	}

	@Override
	public Prop<ImmutableIcon> illustration()
	{
		return illustration;
	}

	public Prop<Experiment> experiment()
	{
		return experiment;
	}

	public Prop<CMap<PCRTarget, R>> results()
	{
		return results;
	}
	
	public Prop<CList<PCRTarget>> analysedTargets()
	{
		return analysedTargets;
	}
	
	public Prop<CList<Sample>> analysedSamples()
	{
		return analysedSamples;
	}
	
	public Prop<CList<Dye>> analysedDyes()
	{
		return analysedDyes;
	}
	
	public Prop<CMap<PCRTarget, CQCallList>> calls()
	{
		return calls;
	}
	
	public Prop<CMap<PCRTarget, AQCallList>> aqCalls()
	{
		return aqCalls;
	}
	
	public Prop<CMap<PCRTarget, Quantifier>> quantifiers()
	{
		return quantifiers;
	}
	
	public Prop<CMap<Dye, CQCallList>> callsByDye()
	{
		return callsByDye;
	}
	
	public Prop<CMap<Dye, AQCallList>>	aqCallsByDye()
	{
		return aqCallsByDye;
	}
	
	public Prop<CMap<Dye, TargetList>> analysedTargetsByDye()
	{
		return analysedTargetsByDye;
	}
	
	public Prop<CMap<Dye, TargetAssignmentList>> assignmentsByDye()
	{
		return assignmentsByDye;
	}
	
	public Prop<CList<SampleTargetResult>> sampleTargetResults()
	{
		return sampleTargetResults;
	}
	
	public Prop<Vec> cqRange()
	{
		return cqRange;
	}
	
	public Prop<Boolean> rqCalculated()
	{
		return rqCalculated;
	}
	
	@Override
	public Prop<String> name()
	{
		return name;
	}

	@Override
	public Prop<String> description()
	{
		return description;
	}

	@Override
	public Prop<AnalysisSettings> settings()
	{
		return settings;
	}
	
	public Prop<QAnalysisViewSettings> viewSettings()
	{
		return viewSettings;
	}
	
	public Prop<S> qSettings()
	{
		return qSettings;
	}

	/**
	 * Disposes all five executors built in the constructor, including the one running analysis
	 * passes.
	 */
	@Override
	public void dispose()
	{
		//Stop any analysis tasks and stop listening to settings 
		this.taskExe.dispose();
		this.wellCountExe.dispose();
		this.targetSettingsSyncExe.dispose();
		this.quantifiersSyncExe.dispose();
		this.resizeExe.dispose();
	}

	public Prop<RunState> runState()
	{
		return runState;
	}
	
	/**
	 * Path step to a QAnalysis's results map, typed by result type so callers keep R.
	 */
	public static final <R extends CQDyeResult> PathStep<QAnalysis<?, ?, R>, CMap<PCRTarget, R>>
		toResults()
	{
		return new PathStep<QAnalysis<?, ?, R>, CMap<PCRTarget, R>>()
			{

				@Override
				public Prop<CMap<PCRTarget, R>> transform(QAnalysis<?, ?, R> obj)
				{
					return obj.results();
				}
				
			};
	}
	
	/**
	 * Typed path step to qSettings. The constructor uses it for the illustration, target settings,
	 * quantifier and exclusion paths.
	 */
	public static final <S extends QAnalysisSettings<DS>, DS extends CQDyeSettings<R>, R extends CQDyeResult>
		PathStep<QAnalysis<S, DS, R>, S>
		toQSettings()
	{
		return new PathStep<QAnalysis<S, DS, R>, S>()
		{
			@Override
			public Prop<S> transform(QAnalysis<S, DS, R> in)
			{
				return in.qSettings();
			}	
		};
	}
	
	/**
	 * Wildcard variant for callers that know only the settings type, not DS or R.
	 */
	public static final < S extends QAnalysisSettings<?> >
		PathStep< QAnalysis<S, ?, ?>, S > toQSettingsQuestion()
	{
		return new PathStep< QAnalysis<S, ?, ?>, S >()
		{
			@Override
			public Prop<S> transform(QAnalysis<S, ?, ?> in)
			{
				return in.qSettings();
			}	
		};
	}
	
	/**
	 * Read-only path steps to the published properties, for use with path builders on any
	 * QAnalysis.
	 */
	public static final PathStep<QAnalysis<?, ?, ?>, CList<PCRTarget>> toAnalysedTargets = 
			new PathStep<QAnalysis<?, ?, ?>, CList<PCRTarget>>()
			{
				@Override
				public Prop<CList<PCRTarget>> transform(QAnalysis<?, ?, ?> obj)
				{
					return obj.analysedTargets();
				}
				
			};
	
	public static final PathStep<QAnalysis<?, ?, ?>, CList<Sample>> toAnalysedSamples = 
			new PathStep<QAnalysis<?, ?, ?>, CList<Sample>>()
			{
				@Override
				public Prop<CList<Sample>> transform(QAnalysis<?, ?, ?> obj)
				{
					return obj.analysedSamples();
				}
				
			};
			
	public static final PathStep<QAnalysis<?, ?, ?>, CList<Dye>> toAnalysedDyes = 
			new PathStep<QAnalysis<?, ?, ?>, CList<Dye>>()
			{
				@Override
				public Prop<CList<Dye>> transform(QAnalysis<?, ?, ?> obj)
				{
					return obj.analysedDyes();
				}
				
			};
	
	public static final PathStep<QAnalysis<?, ?, ?>, RunState> toRunState = new PathStep<QAnalysis<?, ?, ?>, RunState>()
		{
			@Override
			public Prop<RunState> 
				transform(QAnalysis<?, ?, ?> obj)
			{
				return obj.runState();
			}
		};
		
	/**
	 * Static, so it is set during class initialisation, before the constructor uses it for the
	 * sample data paths.
	 */
	public static final PathStep<QAnalysis<?, ?, ?>, Experiment> toExperiment = new PathStep<QAnalysis<?, ?, ?>, Experiment>()
		{
			@Override
			public Prop<Experiment> 
				transform(QAnalysis<?, ?, ?> obj)
			{
				return obj.experiment();
			}
		};
		
	public static final PathStep<QAnalysis<?, ?, ?>, Vec> toCQRange = 
		new PathStep<QAnalysis<?, ?, ?>, Vec>()
		{
			@Override
			public Prop<Vec> transform(QAnalysis<?, ?, ?> obj)
			{
				return obj.cqRange();
			}
			
		};
		
	public static final PathStep<QAnalysis<?, ?, ?>, CMap<PCRTarget, CQCallList>> toCalls = new PathStep<QAnalysis<?, ?, ?>, CMap<PCRTarget, CQCallList>>()
		{
			@Override
			public Prop<CMap<PCRTarget, CQCallList>> 
				transform(QAnalysis<?, ?, ?> obj)
			{
				return obj.calls();
			}
		};
	
	public static final PathStep<QAnalysis<?, ?, ?>, CMap<PCRTarget, AQCallList>> toAQCalls = new PathStep<QAnalysis<?, ?, ?>, CMap<PCRTarget, AQCallList>>()
		{
			@Override
			public Prop<CMap<PCRTarget, AQCallList>> 
				transform(QAnalysis<?, ?, ?> obj)
			{
				return obj.aqCalls();
			}
		};
		
	public static final PathStep<QAnalysis<?, ?, ?>, CMap<Dye, CQCallList>> toCallsByDye = new PathStep<QAnalysis<?, ?, ?>, CMap<Dye, CQCallList>>()
		{
			@Override
			public Prop<CMap<Dye, CQCallList>> 
				transform(QAnalysis<?, ?, ?> obj)
			{
				return obj.callsByDye();
			}
		};
		
	public static final PathStep<QAnalysis<?, ?, ?>, CMap<Dye, AQCallList>> toAQCallsByDye = new PathStep<QAnalysis<?, ?, ?>, CMap<Dye, AQCallList>>()
		{
			@Override
			public Prop<CMap<Dye, AQCallList>> 
				transform(QAnalysis<?, ?, ?> obj)
			{
				return obj.aqCallsByDye();
			}
		};
		
	public static final PathStep<QAnalysis<?, ?, ?>, CMap<Dye, TargetList>> toAnalysedTargetsByDye = new PathStep<QAnalysis<?, ?, ?>, CMap<Dye, TargetList>>()
		{
			@Override
			public Prop<CMap<Dye, TargetList>> 
				transform(QAnalysis<?, ?, ?> obj)
			{
				return obj.analysedTargetsByDye();
			}
		};
		
	public static final PathStep<QAnalysis<?, ?, ?>, CMap<Dye, TargetAssignmentList>> toAssignmentsByDye = new PathStep<QAnalysis<?, ?, ?>, CMap<Dye, TargetAssignmentList>>()
		{
			@Override
			public Prop<CMap<Dye, TargetAssignmentList>> 
				transform(QAnalysis<?, ?, ?> obj)
			{
				return obj.assignmentsByDye();
			}
		};
		
	public static final PathStep<QAnalysis<?, ?, ?>, CMap<PCRTarget, Quantifier>> toQuantifiers = new PathStep<QAnalysis<?, ?, ?>, CMap<PCRTarget, Quantifier>>()
		{
			@Override
			public Prop<CMap<PCRTarget, Quantifier>> 
				transform(QAnalysis<?, ?, ?> obj)
			{
				return obj.quantifiers();
			}
		};
	
	public static final PathStep<QAnalysis<?, ?, ?>, CList<SampleTargetResult>> toSampleTargetResults = 
		new PathStep<QAnalysis<?, ?, ?>, CList<SampleTargetResult>>()
		{
			@Override
			public Prop<CList<SampleTargetResult>> 
				transform(QAnalysis<?, ?, ?> obj)
			{
				return obj.sampleTargetResults();
			}
		};
		
	public static final PathStep<QAnalysis<?, ?, ?>, QAnalysisViewSettings> toViewSettings =
		new PathStep<QAnalysis<?, ?, ?>, QAnalysisViewSettings>()
		{
			@Override
			public Prop<QAnalysisViewSettings>
				transform(QAnalysis<?, ?, ?> obj)
			{
				return obj.viewSettings();
			}
		};
		
	public static final PathStep<QAnalysis<?, ?, ?>, QAnalysisViewSettingsTransient> toViewSettingsTransient =
		new PathStep<QAnalysis<?, ?, ?>, QAnalysisViewSettingsTransient>()
		{
			@Override
			public Prop<QAnalysisViewSettingsTransient>
				transform(QAnalysis<?, ?, ?> obj)
			{
				return obj.viewSettingsTransient();
			}
		};
		
	public static final PathStep<QAnalysis<?, ?, ?>, Boolean> toRQCalculated =
			new PathStep<QAnalysis<?, ?, ?>, Boolean>()
			{
				@Override
				public Prop<Boolean>
					transform(QAnalysis<?, ?, ?> obj)
				{
					return obj.rqCalculated();
				}
			};

	/**
	 * Backs toViewSettingsTransient; the object is created once in the constructor.
	 */
	public Prop<QAnalysisViewSettingsTransient> viewSettingsTransient()
	{
		return viewSettingsTransient;
	}
}
