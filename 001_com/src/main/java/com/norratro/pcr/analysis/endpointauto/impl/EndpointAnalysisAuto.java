/*
 * Runs an automatic two-target endpoint genotyping analysis over an experiment's wells and
 * publishes its results as Props. A TaskExecutor built on the acquisitions, run state, profile,
 * well count, settings and sample data runs analyse. analyse turns each well's pair of curves into
 * an endpoint response through the settings, averages the responses per sample, calls the sample
 * means and maps the calls back to wells. Before calling, clusterR fits the automatic thresholds
 * from the data: an axis scale that decorrelates radius from angle, a minimum radius from
 * comparing exponential-plus-uniform splits with a plain uniform model, and min and max angles
 * from clustering the response angles. Genotype-control wells are then checked for consistency
 * across the four zygosity clusters, and dispose releases the five executors built by the
 * constructor.
 */
package com.norratro.pcr.analysis.endpointauto.impl;

import com.norratro.maths.clustering.BayesClusterTree;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.AnalysisState;
import com.norratro.pcr.analysis.AnalysisUtils;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.endpointauto.EndpointCallAuto;
import com.norratro.pcr.analysis.endpointauto.EndpointResponseAuto;
import com.norratro.pcr.analysis.endpointauto.SampleEndpointCallAuto;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.view.analysis.endpointauto.ClusterPresenceSpecification;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.SampleDataDefault;
import com.norratro.pcr.wells.TAControl;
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
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.concurrency.TaskThrottle;
import org.tornetro.graph.threshold.AngleThreshold;
import org.tornetro.graph.threshold.RadiusThreshold;
import org.tornetro.graph.threshold.impl.AngleThresholdDefault;
import org.tornetro.graph.threshold.impl.RadiusThresholdDefault;
import org.tornetro.io.Using;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.properties.impl.ViewProp;
import org.tornetro.properties.list.ListProp;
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
import org.tornetro.vector.Vecs;
import org.tornetro.view.info.Illustrated;

/**
 * Holds the inputs (experiment, endpoint settings) and every output of the analysis as Props. Each
 * analyse pass rewrites the call lists, the response list, the problems and the state. clusterR
 * rewrites the automatic thresholds, the scale and the expected-cluster pattern.
 */
public class EndpointAnalysisAuto extends BeanDefault implements Analysis
{
	
	@Override
	public Prop<DateTime> creationTime() {return creationTime;}
	

	/**
	 * Written by analyse; outside code sees it only through the unmodifiable view in state, and
	 * progress pairs with progressMutable the same way.
	 */
	private final Prop<AnalysisState> stateMutable;
	private final Prop<AnalysisState> state;
	private final Prop<Double> progressMutable;
	private final Prop<Double> progress;
	/**
	 * Wraps problemsList; analyse clears it at the start of every pass and then adds to or
	 * replaces its contents, so it only ever holds the latest pass's problems.
	 */
	private final Prop<CList<Problem>> problems;
	private final CList<Problem> problemsList;
	private final Prop<Experiment> experiment;
	private final Prop<Acquisitions> acquisitions;
	private final Prop<RunState> runState;
	private final Prop<Profile> profile;
	private final Prop<SampleData> samples;
	/**
	 * Holds the endpoint settings object; settings exposes the same value under the
	 * AnalysisSettings type, and settings is one of the sources whose change reruns analyse.
	 */
	private final Prop<EndpointAnalysisSettingsAuto> endpointSettings;
	private final Prop<AnalysisSettings> settings;
	/**
	 * Set to the current time when the bean is created.
	 */
	private final Prop<DateTime> creationTime = this.editable("creationTime", new DateTime());
	private final Prop<String> name;
	private final Prop<String> description;

	private final Prop<ImmutableIcon> illustration;

	private final TaskExecutor taskExe;
	/**
	 * Each runs a task built in the constructor: two for the target slots, one for the exclusion
	 * list, and one that keeps the settings' max angle at or above the min angle.
	 */
	private final SynchronousTaskExecutor target1UpdateExe, target2UpdateExe, resizeExe, anglesUpdateExe;
	
	/**
	 * Whether response1 (true) or response2 (false) is multiplied by scaleFactor; clusterR sets
	 * both from the data and analyse passes them to callEndpointResponses.
	 */
	private final Prop<Boolean> scaleX;
	private final Prop<Double> scaleFactor;
	/**
	 * callsBySample holds one call per sample in sample-list order; callsByWell holds one entry
	 * per well in well-list order, null where the well has no sample or its sample got no call.
	 */
	private final Prop<CList<SampleEndpointCallAuto>> callsBySample, callsByWell;
	/**
	 * Per-well endpoint responses from extractEndpointResponses, one entry for each of the first
	 * wellCount wells.
	 */
	private final Prop<CList<EndpointResponseAuto>> responsesByWell;
	
	/**
	 * Read-only views of the automatic thresholds; clusterR changes their values by setting
	 * angleInDegrees and radius on the held threshold objects, not by replacing the objects.
	 */
	private final Prop<AngleThreshold> autoMinAngle, autoMaxAngle;
	private final Prop<RadiusThreshold> autoMinRadius;
	private final Prop<AngleThreshold> autoMinAngleMutable, autoMaxAngleMutable;
	private final Prop<RadiusThreshold> autoMinRadiusMutable;
	/**
	 * Cluster-presence pattern derived from the data by clusterR, kept apart from the settings'
	 * own specification, which clusterR overwrites only while that specification is default.
	 */
	private final Prop<ClusterPresenceSpecification> autoExpectedClustersMutable, autoExpectedClusters;
	
	
	
	
	/**
	 * Well count from the device summary of the experiment's run; analyse walks wells 0 to
	 * wellCount-1 by index into the well list.
	 */
	private final Prop<Integer> wellCount;
	
	/**
	 * Calculated list of the three automatic threshold objects, recomputed by
	 * AllThresholdsCalculation from its three source Props.
	 */
	private final ListProp<Object> thresholds;
	
	@Deprecated
	@Using({"experiment", "settings", "name"})
	public EndpointAnalysisAuto(Experiment experiment, EndpointAnalysisSettingsAuto endpointSettings, String label)
	{
		this(experiment, endpointSettings);
	}
	
	/**
	 * Builds every Prop from the given experiment and settings, then the TaskExecutor whose task
	 * runs analyse. State starts as PROCESSING and the auto thresholds sit at their defaults until
	 * a pass overwrites them.
	 */
	@Using({"experiment", "settings"})
	public EndpointAnalysisAuto(Experiment experiment,
			EndpointAnalysisSettingsAuto endpointSettings)
	{
		
		// Starts as PROCESSING; analyse later moves it to WAITING_FOR_DATA, ERROR or UP_TO_DATE.
		stateMutable = PropImmutable.editable(AnalysisState.class, "stateMutable", AnalysisState.PROCESSING);
		state = addProp(ViewProp.unmodifiableProp("state", stateMutable));
		progressMutable = PropImmutable.editable("progressMutable", 0.0);
		progress = addProp(ViewProp.unmodifiableProp("progress", progressMutable));
		
		// Defaults of 30 and 60 degrees and a radius of 0.1 hold until clusterR overwrites them.
		autoMinAngleMutable = PropImmutable.editable(AngleThreshold.class, "autoMinAngleMutable", new AngleThresholdDefault("Min. Angle", 30, null));
		autoMaxAngleMutable = PropImmutable.editable(AngleThreshold.class, "autoMaxAngleMutable", new AngleThresholdDefault("Max. Angle", 60, null));
		autoMinRadiusMutable = PropImmutable.editable(RadiusThreshold.class, "autoMinRadiusMutable", new RadiusThresholdDefault("Min. Radius", 0.1));
		autoMinAngle = addProp(ViewProp.unmodifiableProp("autoMinAngle", autoMinAngleMutable));
		autoMaxAngle = addProp(ViewProp.unmodifiableProp("autoMaxAngle", autoMaxAngleMutable));
		autoMinRadius = addProp(ViewProp.unmodifiableProp("autoMinRadius", autoMinRadiusMutable));
		
		// clusterR later fills presentClusters with a three-entry true/false list.
		autoExpectedClustersMutable = editable(ClusterPresenceSpecification.class, "autoExpectedClustersMutable", new ClusterPresenceSpecification());
		autoExpectedClusters = addProp(ViewProp.unmodifiableProp("autoExpectedClusters", autoExpectedClustersMutable));
		
		// Must come after autoMinAngle, autoMaxAngle and autoMinRadius are assigned, because
		// AllThresholdsCalculation's constructor reads those fields into its source set; built
		// earlier it would collect nulls.
		thresholds = createList(Object.class, "thresholds", new CListCalculated<Object>(new AllThresholdsCalculation()));
		
		
		
		// Tagged with the same "Do not undo" metadata as the call, response and problem lists
		// below, all of which analyse writes.
		stateMutable.features().putMetadata("Do not undo");
		state.features().putMetadata("Do not undo");
		
		
		
		// The editable Prop owns the settings object; the next line exposes the same value typed
		// as AnalysisSettings for the Analysis interface.
		this.endpointSettings = this.editable(EndpointAnalysisSettingsAuto.class, "endpointSettings", endpointSettings);
		settings = createSuper(AnalysisSettings.class, "settings", this.endpointSettings);
		
		
		
		this.experiment = create(Experiment.class, "experiment", experiment);
		// Follows experiment, then run, then device summary, then well count, read-only; wellCount
		// is one of the task sources, so a change along this path reruns analyse.
		wellCount = Props.from(Integer.class, "wellCount", experiment, ReadOnlyProcessor.get()).via(Experiment.toRun).via(Run.toSummary).to(DeviceSummary.toWellCount);
		// Reads the settings object passed to this constructor (the parameter shadows the field
		// here). Gives "Auto Endpoint" until both targets are chosen, otherwise for example "T1,
		// T2 Endpoint (A)".
		name = Props.calculatedString("name", new Calculation<String>(){

			@Override
			public Set<? extends Changeable> getSources() {
				
				// Only that settings object is registered as a source, so the name is recalculated
				// when it reports a change.
				HashSet<Changeable> sources = new HashSet<Changeable>();
				sources.add(endpointSettings);
				return sources;
			}

			@Override
			public String calculate() {
				
				if ( endpointSettings != null ) {
					
					if ( endpointSettings.target1().get() == null || endpointSettings.target2().get() == null ) {
						return "Auto Endpoint";
					}
					else {
						return endpointSettings.target1().get().name().get() +
								", " + endpointSettings.target2().get().name().get() + " Endpoint (A)";
					}
				}
				
				return "Auto Endpoint";
			}});
		
		description = this.editable("description", "");
		scaleX = this.editable("scaleX", true);
		scaleFactor = this.editable("scaleFactor", 1.0);

		
		
		
		
		// samples feeds the task; the target list and the two target Props below are routed
		// through this bean's own experiment and endpointSettings Props via the toExperiment and
		// toEndpointSettings path steps.
		samples = Props.from(SampleData.class, experiment).to(Experiment.toSampleData);
		Prop<CList<PCRTarget>> targets = Props.listFrom(PCRTarget.class, this).via(toExperiment).via(Experiment.toSampleData).to(SampleData.toTargets);
		Prop<PCRTarget> target1Prop = Props.editableFrom(PCRTarget.class, this).via(toEndpointSettings).to(EndpointAnalysisSettingsAuto.toTarget1);
		Prop<PCRTarget> target2Prop = Props.editableFrom(PCRTarget.class, this).via(toEndpointSettings).to(EndpointAnalysisSettingsAuto.toTarget2);
		target1UpdateExe = new SynchronousTaskExecutor(SampleDataDefault.targetUpdateTask(targets, target1Prop, 0));
		target2UpdateExe = new SynchronousTaskExecutor(SampleDataDefault.targetUpdateTask(targets, target2Prop, 1));
		
		// The settings' own angle thresholds, distinct from the automatic ones; anglesUpdateExe
		// keeps the max at or above the min.
		Prop<AngleThreshold> minAngleProp = Props.editableFrom(AngleThreshold.class, this).via(toEndpointSettings).to(EndpointAnalysisSettingsAuto.toMinAngle);
		Prop<AngleThreshold> maxAngleProp = Props.editableFrom(AngleThreshold.class, this).via(toEndpointSettings).to(EndpointAnalysisSettingsAuto.toMaxAngle);
		anglesUpdateExe = new SynchronousTaskExecutor(anglesUpdateTask(minAngleProp, maxAngleProp));
		
		// Read-only illustration taken from the current settings object.
		illustration = addProp(Props.from(ImmutableIcon.class, "illustration", this, ReadOnlyProcessor.get()).via(toEndpointSettings).to(Illustrated.toIllustration));
		
		// acquisitions, runState and profile follow the experiment's run and profile. Together
		// with wellCount, settings and samples they are the six sources of the analysis task.
		acquisitions = Props.from(Acquisitions.class, experiment)
				.via(Experiment.toRun)
				.to(Run.toAcquisitions);
		
		runState = Props.from(RunState.class, experiment)
				.via(Experiment.toRun)
				.to(Run.toState);
		
		profile = Props.from(Profile.class, experiment).to(Experiment.toProfile);

		// The Prop is registered under the name "calls", not "callsBySample".
		callsBySample = this.createList(SampleEndpointCallAuto.class, "calls");
		callsBySample.features().putMetadata("Do not undo");
		callsByWell = this.createList(SampleEndpointCallAuto.class, "callsByWell");
		callsByWell.features().putMetadata("Do not undo");
		responsesByWell = this.createList(EndpointResponseAuto.class, "responsesByWell");
		responsesByWell.features().putMetadata("Do not undo");
		
		problemsList = new CListDefault<Problem>();
		problemsList.features().putMetadata("Do not undo");
		problems = createList(Problem.class, "problems", problemsList);
		problems.features().putMetadata("Do not undo");
		
		// The response receives the executor's cancel flag; analyse checks it after extraction and
		// again before publishing calls.
		Task task = BuildTask.on(acquisitions, runState, profile, wellCount, settings, samples).withResponse(new CancellableResponse()
		{
			@Override
			public void respond(AtomicBoolean cancel)
			{
				analyse(cancel);
			}
		});
		taskExe = new TaskExecutor(task);

		// makeResizeExecutor is given the settings' exclusion list and a reference to the
		// experiment; analyse consults that same list by well index through excluded(i).
		resizeExe = AnalysisExclusionList.makeResizeExecutor(Props.from(AnalysisExclusionList.class, this)
				.via(toEndpointSettings)
				.to(EndpointAnalysisSettingsAuto.toExclusions), ReferenceDefault.create(this.experiment));
		
	}
	
	/**
	 * Returns a task on min and max that only ever changes max, raising it to equal min. For
	 * example, min 50° and max 40° leaves max at 50°, while min 30° and max 60° leaves both
	 * untouched.
	 */
	public static Task anglesUpdateTask(final Prop<AngleThreshold> min, final Prop<AngleThreshold> max)
	{
		// Keep the max angle from dropping below the min angle
		Task task = Props.taskOn(min, max).withResponse(new CancellableResponse()
		{
			@Override
			public void respond(AtomicBoolean cancel)
			{
				double minDegrees = min.get().angleInDegrees().get();
				double maxDegrees = max.get().angleInDegrees().get();
				
				// The threshold object held by max is changed in place rather than replaced.
				if ( maxDegrees < minDegrees )
					max.get().angleInDegrees().set(minDegrees);
			}
		});
		
		return task;
	}
	
	/**
	 * One full pass: check preconditions, build curve pairs, extract responses (progress 0 to
	 * 0.5), average per sample, fit auto thresholds, call the sample means (progress 0.5 to 1),
	 * map calls to wells, check genotype controls, publish. Each early exit sets WAITING_FOR_DATA
	 * or ERROR. A pass cancelled after extraction returns at once; one cancelled later skips the
	 * call lists but still publishes problems and state.
	 */
	public void analyse(AtomicBoolean cancel)
	{
		// Cleared first so each early return below leaves only its own problem.
		problems.get().clear();
		// For any run state other than AFTER_EXECUTION the pass waits, leaving earlier calls in
		// place.
		if(runState.get() != RunState.AFTER_EXECUTION)
		{
			stateMutable.set(AnalysisState.WAITING_FOR_DATA);
			return;
		}
		
		stateMutable.set(AnalysisState.PROCESSING);
		progressMutable.set(0.0);
		boolean result = true;
		Acquisitions acquisitions = this.acquisitions.get();
		Profile profile = this.profile.get();
		
		EndpointAnalysisSettingsAuto analysisSettings = endpointSettings.get();
		
		// Copies fix the well and sample order that the index-based loops below rely on for this
		// pass.
		List<Well> wellList = new ArrayList<Well>(experiment.get().sampleData().get().wells().get());
		List<Sample> sampleList = new ArrayList<Sample>(experiment.get().sampleData().get().samples().get());
		PCRTarget target1 = analysisSettings.target1().get();
		PCRTarget target2 = analysisSettings.target2().get();
		int wellCount = this.wellCount.get();
		AnalysisExclusionList exclusions = analysisSettings.exclusions().get();
		
		
		// Both targets are required; a missing or identical pair ends the pass in ERROR before any
		// curve is read.
		if ( target1 == null || target2 == null )
		{
			problems.get().add(new ProblemDefault("Please select two targets", "Endpoint Analysis", Problem.ProblemSeverity.ERROR));
			stateMutable.set(AnalysisState.ERROR);
			return;
		}
		else
		{
			if ( target1.equals(target2) )
			{
				problems.get().add(new ProblemDefault("Please select different targets", "Endpoint Analysis", Problem.ProblemSeverity.ERROR));
				stateMutable.set(AnalysisState.ERROR);
				return;
			}

			
			// Throttle ensures UI responds sensibly when running in the UI thread.
			TaskThrottle throttle = new TaskThrottle();
			// Cache the well dye sets - this can take a lot of time, so is worth doing beforehand
			List<Set<Dye>> wellDyeSets = new ArrayList<Set<Dye>>();
			for(Well well : wellList)
			{
				wellDyeSets.add(new HashSet<Dye>(well.dyeToAssignments().get().keySet()));
			}
			// Holds exactly wellCount entries, null for skipped wells, so index i of the extracted
			// responses matches well i later.
			List<CurvePairAuto> curvePairs = new ArrayList<CurvePairAuto>(wellCount);
			try
			{
				for(int i = 0; i < wellCount; i++)
				{
					Well well = wellList.get(i);
					Set<Dye> dyes = wellDyeSets.get(i);
					CMap<PCRTarget, TAControl> map;

					CurvePairAuto curve = null;
					// Excluded wells, empty well slots, wells without a sample and wells lacking
					// either target all contribute a null pair instead of being dropped, keeping
					// indices aligned.
					if(well != null && !exclusions.excluded(i))
					{
						map = well.targets().get();
						Sample type = well.sample().get();
						if(map != null && type != null && map.containsKey(target1) && map.containsKey(target2))
						{
							// getCurve returns null unless the well's assignment for that target
							// is of type UNKNOWN, so a pair can hold one or two null curves.
							List<Vec> curve1 = getCurve(map.get(target1), dyes, target1, profile, acquisitions, i);
							List<Vec> curve2 = getCurve(map.get(target2), dyes, target2, profile, acquisitions, i);
							curve = new CurvePairAuto(curve1, curve2);

						}
					}
					curvePairs.add(curve);
					throttle.throttle();
				}
			} catch (NoSuchAcquisitionException e)
			{
				problems.get().add(new ProblemDefault("Acquisitions are not available for targets - please check valid data is present, " +
						"and dyes are calibrated", "Endpoint Analysis", Problem.ProblemSeverity.ERROR));
				stateMutable.set(AnalysisState.ERROR);
				return;
			}

			// From here on this local list shadows the problems field, which is reached as
			// this.problems.
			List<Problem> problems = new ArrayList<Problem>();
			// Extraction fills the first half of the progress range: a proportion of 0.4 shows as
			// 0.2.
			ListAnalysisResult analysisResult = endpointSettings().get().extractEndpointResponses(curvePairs, new ListAnalysis.AnalysisProgressListener()
			{
				
				@Override
				public void progress(double proportionDone) {
					progressMutable.set(proportionDone * 0.5);
				}
			}, cancel);
			problems.addAll(analysisResult.getProblems());
			// A cancel during extraction returns without touching outputs, state or the problems
			// gathered so far.
			if(cancel.get()) return;
			if(!analysisResult.isSuccessful())
			{
				// Both writes happen under one hold of the change system, which finally releases
				// even if a write throws.
				Props.getPropSystem().getChangeSystem().acquire();
				try
				{
					this.problems.get().replace(problems);
					stateMutable.set(AnalysisState.ERROR);
				} finally
				{
					Props.getPropSystem().getChangeSystem().release();
				}
				return;
			}
			
			// Groups responses by the well's sample; wells with a null response are left out, so a
			// sample is present only if at least one of its wells produced a response.
			Map<Sample, List<EndpointResponseAuto>> mapBySample = new HashMap<Sample, List<EndpointResponseAuto>>();
			List<EndpointResponseAuto> responses = analysisResult.getCalls();
			for(int i = 0; i < wellCount; i++)
			{
				Well well = wellList.get(i);
				EndpointResponseAuto response = null;
				// responses is indexed by well, matching the one-entry-per-well curvePairs list.
				response = responses.get(i);
				if(well != null && response != null)
				{
					Sample type = well.sample().get();
					List<EndpointResponseAuto> list = mapBySample.get(type);
					if(list == null)
					{
						list = new ArrayList<EndpointResponseAuto>();
						mapBySample.put(type, list);
					}
					list.add(response);
					
				}
				
				
				throttle.throttle();
			}
				
			// Per-sample means; meanResponse returns null when a sample lacks either response, and
			// such samples get no entry.
			Map<Sample, EndpointResponseAuto> meanResponses = new HashMap<Sample, EndpointResponseAuto>();
			
			for(Sample type : mapBySample.keySet())
			{
				EndpointResponseAuto response = meanResponse(mapBySample.get(type));
				if ( response != null ) {
					meanResponses.put(type, response);
				}
			}
			
			// No sample collected any response, so there is nothing to cluster or call.
			if ( mapBySample.keySet().size() == 0) {
				this.problems.get().add(new ProblemDefault("No sample names assigned", "Endpoint Analysis", Problem.ProblemSeverity.ERROR));
				stateMutable.set(AnalysisState.ERROR);
				return;
			}
			
			// clusterR sets scaleX, scaleFactor, the auto thresholds and the expected-cluster
			// pattern from all grouped responses. An IndexOutOfBoundsException, for example when
			// no response lies beyond the fitted minimum radius, is reported as insufficient data.
			try {
				clusterR(mapBySample, analysisSettings.expectedClusters());
			} catch(IndexOutOfBoundsException exc) {
				this.problems.get().add(new ProblemDefault("Insufficient data", "Endpoint Analysis", Problem.ProblemSeverity.ERROR));
				stateMutable.set(AnalysisState.ERROR);
				return;
			}
			
			
			// One entry per sample in sample-list order, null for samples without a mean, so
			// result index i refers to sampleList.get(i).
			List<EndpointResponseAuto> orderedMeanResponses = new ArrayList<EndpointResponseAuto>(sampleList.size());
			for(Sample sample : sampleList) orderedMeanResponses.add(meanResponses.get(sample));
			
			// Calls use the thresholds and scale just set by clusterR; progress fills the second
			// half, so 0.4 shows as 0.7.
			ListAnalysisResult meanResult = endpointSettings().get().callEndpointResponses(orderedMeanResponses, new ListAnalysis.AnalysisProgressListener() {
			
				@Override
				public void progress(double proportionDone) {
					progressMutable.set(0.5 + proportionDone * 0.5);
				}
			}, cancel, autoMinAngle, autoMaxAngle, autoMinRadius, scaleX, scaleFactor);

			List<SampleEndpointCallAuto> calls = new ArrayList<SampleEndpointCallAuto>();
			Map<Sample, SampleEndpointCallAuto> typeToCall = new HashMap<Sample, SampleEndpointCallAuto>();
			List<SampleEndpointCallAuto> orderedCalls = new ArrayList<SampleEndpointCallAuto>();
			
			// A failed call leaves result false and the call lists empty. An empty call list
			// counts as success and publishes empty lists.
			if ( !meanResult.isSuccessful() ) {
				result = false;
			}
			else if ( meanResult.getCalls().isEmpty() ) {
				result = true;
			}
			else
			{
				// Pairs call i with sample i, relying on one call per entry of
				// orderedMeanResponses; typeToCall then lets each well look up its sample's call.
				for(int i = 0; i < sampleList.size(); i++)
				{
					SampleEndpointCallAuto epCall = new SampleEndpointCallDefaultAuto(sampleList.get(i), (EndpointCallAuto) meanResult.getCalls().get(i));
					calls.add(epCall);
					typeToCall.put(sampleList.get(i), epCall);
				}
				// Wells without a sample, or whose sample got no call, get a null entry so
				// callsByWell stays aligned with the well list.
				for(int i = 0; i < wellList.size(); i++)
				{
					Sample type = wellList.get(i).sample().get();
					orderedCalls.add(type == null ? null : typeToCall.get(type));
				}
			}
			
			
			// Genotype-control findings gathered here are published with the calling problems at
			// the end.
			List<Problem> synchronousProblems = new LinkedList<Problem>();
			
			
			/* Genotype controls */
			Iterator<Well> it2 = wellList.iterator();
			// Walks wells and per-well calls in step; when calling produced no calls, orderedCalls
			// is empty and no control is checked.
			Iterator<SampleEndpointCallAuto> it3 = orderedCalls.iterator();
			
			// Four maps indexed as 2·call2 + call1, matching zygosityNames. Each maps a control
			// name to the names of the wells where that control fell in the cluster. TreeMap keeps
			// names sorted, so warning text comes out in a stable order.
			List<Map<String,List<String>>> zygosityMaps = new ArrayList<Map<String,List<String>>>();
			zygosityMaps.add(new TreeMap<String, List<String>>());
			zygosityMaps.add(new TreeMap<String, List<String>>());
			zygosityMaps.add(new TreeMap<String, List<String>>());
			zygosityMaps.add(new TreeMap<String, List<String>>());
			
			
			int ind = 0;
			while ( it2.hasNext() && it3.hasNext() ) {
				Well well = it2.next();
				// The well name comes from the run layout, given the well's index and the total
				// well count.
				String wellName = experiment.get().run().get().layout().get().position(ind, wellList.size()).name();
				SampleEndpointCallAuto call = it3.next();
				
				// Controls are looked up by each target's dye, not by the target itself.
				TAControl ctrl1 = well.dyeToAssignments().get().get(target1.dye().get());
				TAControl ctrl2 = well.dyeToAssignments().get().get(target2.dye().get());
				
				String genotypeControl = null;
				// Both controls flagged with the same name give that name. Two different names are
				// an error and leave the well without a control. A single flagged control wins
				// alone, and a missing control on either dye gives none.
				if ( ctrl1 != null && ctrl2 != null ) {
					
					if ( ctrl1.genotypeControl().get() && ctrl2.genotypeControl().get() ) {
						
						if ( ctrl1.name().get().equals(ctrl2.name().get()) ) {
							genotypeControl = ctrl1.name().get();
						}
						else {
							synchronousProblems.add(new ProblemDefault("2 distinct genotype controls were assigned to well " + wellName + ".",
									ctrl1.name().get() + " and " + ctrl2.name().get(), Problem.ProblemSeverity.ERROR));
						}
					}
					else if ( ctrl1.genotypeControl().get() ) {
						genotypeControl = ctrl1.name().get();
					}
					else if ( ctrl2.genotypeControl().get() ) {
						genotypeControl = ctrl2.name().get();
					}
				}
				
				
				// If call is null, because the well has no sample or calling returned no calls,
				// the well is skipped here.
				if ( genotypeControl != null && call != null && call.call().get().call1().get() != null && call.call().get().call2().get() != null ) {
					
					boolean isClus1 = (call.call().get().call1().get().booleanValue());
					boolean isClus2 = (call.call().get().call2().get().booleanValue());
					
					// Example: call1 true and call2 false give index 1, Homozygote 1; both true
					// give 3, Heterozygote; both false give 0, Negative.
					Map<String,List<String>> zygosityMap = zygosityMaps.get(2 * (isClus2 ? 1 : 0) + (isClus1 ? 1 : 0));
					if ( !zygosityMap.containsKey(genotypeControl) )
						zygosityMap.put(genotypeControl, new LinkedList<String>());
					
					zygosityMap.get(genotypeControl).add(wellName);
				}
				
				ind++;
			}
			
			String[] zygosityNames = {"Negative", "Homozygote 1", "Homozygote 2", "Heterozygote"};
			
			// Maps each control name to the cluster indices it appeared in, filled while walking
			// the four maps in index order.
			Map<String,List<Integer>> zygosityCounts = new TreeMap<String,List<Integer>>();
			
			int ind1 = 0;
			for ( Map<String,List<String>> zygosityMap : zygosityMaps ) {
				
				for ( Map.Entry<String,List<String>> entry : zygosityMap.entrySet() ) {
					
					if ( !zygosityCounts.containsKey(entry.getKey()) )
						zygosityCounts.put(entry.getKey(), new LinkedList<Integer>());
					
					zygosityCounts.get(entry.getKey()).add(ind1);
				}
				
				// More than one control name in one cluster raises a single warning that lists
				// every well of that cluster, across all its control names.
				if ( zygosityMap.size() > 1 ) {
					
					String wellList2 = "(wells ";
					for ( Map.Entry<String,List<String>> entry : zygosityMap.entrySet() ) {
						for ( String well : entry.getValue() ) {
							wellList2 += well + " ";
						}
					}
					wellList2 += ")";
					
					synchronousProblems.add(new ProblemDefault(zygosityMap.size() + " different genotype controls are in the "
							+ zygosityNames[ind1] + " cluster. " + wellList2, "Genotype controls", Problem.ProblemSeverity.WARNING));
				}
				
				ind1++;
			}
			
			// A control whose wells span two or more clusters raises one warning naming it.
			for ( Map.Entry<String,List<Integer>> entry : zygosityCounts.entrySet() ) {
				
				if ( entry.getValue().size() > 1 ) {
					synchronousProblems.add(new ProblemDefault(entry.getKey()
							+ " occurs in multiple clusters.", "Genotype controls", Problem.ProblemSeverity.WARNING));
				}
			}
			
			
			
			
			// All outputs are written under one hold of the change system, released in finally.
			Props.getPropSystem().getChangeSystem().acquire();
			try
			{

				// A cancel that arrives after calling keeps the previous call and response lists,
				// but problems and state are still replaced.
				if(!cancel.get())
				{
					callsBySample.get().replace(calls);
					callsByWell.get().replace(orderedCalls);
					responsesByWell.get().replace(responses);
				}
				
				synchronousProblems.addAll(meanResult.getProblems());
				this.problems.get().replace(synchronousProblems);
				// result is false only when calling failed; genotype-control errors appear as
				// problems but leave the state at UP_TO_DATE.
				stateMutable.set(result ? AnalysisState.UP_TO_DATE : AnalysisState.ERROR);
			} finally
			{
				Props.getPropSystem().getChangeSystem().release();
			}
		}
	}
	
	
	
	/**
	 * Fits, in order, which axis to scale and by how much, a minimum radius, the cluster pattern,
	 * and the min and max angle thresholds. Results go to scaleX, scaleFactor, autoMinRadius,
	 * autoMinAngle, autoMaxAngle, autoExpectedClusters and, while the settings' specification is
	 * default, its presentClusters. Each output is written only when its value differs. Angles
	 * stay in radians until the final conversion to degrees.
	 */
	private void clusterR(final Map<Sample, List<EndpointResponseAuto>> responsesBySample, Prop<ClusterPresenceSpecification> presenceSpecProp) {
		
		double maximumResponse1 = 0.0, maximumResponse2 = 0.0;
		// Counts every response, including those with null values, and is the divisor for the mean
		// radius and angle.
		int nSamples = 0;
		
		for (List<EndpointResponseAuto> responsesList : responsesBySample.values()) {
			for (EndpointResponseAuto response : responsesList) {

				nSamples++;
				if ( response.response1() != null && response.response1().get() != null )
					maximumResponse1 = Math.max(maximumResponse1, response.response1().get());
				if ( response.response2() != null && response.response2().get() != null )
					maximumResponse2 = Math.max(maximumResponse2, response.response2().get());
			}
		}
		
		
		// Candidate factors run from 0.5 up to twice the ratio of the larger maximum to the
		// smaller, in 100 equal steps. Example: maxima 2 and 8 give ratio 4, a range of 0.5 to 8
		// and a step of 0.075.
		double minimumScaleFactor = 0.5, maximumScaleFactor = Math.max(maximumResponse1, maximumResponse2) / Math.min(maximumResponse1, maximumResponse2) * 2.0,
				scaleFactorStepSize = (maximumScaleFactor - minimumScaleFactor) / 100.0;
		
		double corrMin = Double.POSITIVE_INFINITY, bestScaleFactor = 1.0;
		// The axis with the smaller maximum is the one scaled; with maxima 2 and 8, response1 is
		// multiplied.
		boolean scaledX = maximumResponse1 < maximumResponse2;
		
		// For each candidate, converts every response to polar form and measures how strongly
		// radius correlates with angle. The factor with the lowest absolute correlation is kept.
		for ( double scaleFactor = minimumScaleFactor; scaleFactor < maximumScaleFactor; scaleFactor += scaleFactorStepSize ) {
			
			double multiplier1 = 1.0, multiplier2 = 1.0;
			if ( scaledX ) multiplier1 = scaleFactor;
			else multiplier2 = scaleFactor;
			
			double meanRadius = 0.0, meanAngle = 0.0;
			
			for (List<EndpointResponseAuto> responsesList : responsesBySample.values()) {
				for (EndpointResponseAuto response : responsesList) {

					// A response with only one value lies on an axis: angle 0 for response1 alone,
					// π/2 for response2 alone, with the scaled value as radius. A response with
					// neither adds nothing here but still counts in nSamples.
					if ( response.response1() != null && response.response1().get() != null
							&& response.response2() != null && response.response2().get() != null ) {
						
						double r1 = response.response1().get().doubleValue() * multiplier1,
								r2 = response.response2().get().doubleValue() * multiplier2;
						
						double radius = Math.sqrt(r1 * r1 + r2 * r2),
								angle = Math.atan2(r2, r1);
						
						meanRadius += radius;
						meanAngle += angle;
					}
					else if ( response.response1() != null && response.response1().get() != null ) {
						
						double r1 = response.response1().get().doubleValue() * multiplier1,
								r2 = 0.0;
						
						meanRadius += r1;
						meanAngle += r2;
					}
					else if ( response.response2() != null && response.response2().get() != null ) {
						
						double r1 = response.response2().get().doubleValue() * multiplier2,
								r2 = Math.PI / 2;
						
						meanRadius += r1;
						meanAngle += r2;
					}
				}
			}
			
			meanRadius /= nSamples;
			meanAngle /= nSamples;
			
			double covariance = 0.0, dAVariance = 0.0, dVariance = 0.0;
			
			for (List<EndpointResponseAuto> responsesList : responsesBySample.values()) {
				for (EndpointResponseAuto response : responsesList) {

					// Missing values count as 0.0, which for positive values puts single-value
					// responses at the same axis angles as the loop above.
					double r1 = (response.response1() != null && response.response1().get() != null ? response.response1().get() * multiplier1 : 0.0),
						r2 = (response.response2() != null && response.response2().get() != null ? response.response2().get() * multiplier2 : 0.0);
					
					double radius = Math.sqrt(r1 * r1 + r2 * r2),
							angle = Math.atan2(r2, r1);
							
					covariance += (radius - meanRadius) * (angle - meanAngle);
					dVariance += (radius - meanRadius) * (radius - meanRadius);
					dAVariance += (angle - meanAngle) * (angle - meanAngle);
					
				}
			}
			
			// Pearson correlation of radius with angle, taken as an absolute value so positive and
			// negative dependence score alike.
			double corr = Math.abs(covariance / Math.sqrt(dAVariance * dVariance));
			if ( corr < corrMin ) {
				bestScaleFactor = scaleFactor;
				corrMin = corr;
			}
			
		}
		
		
		if ( scaleX().get().booleanValue() != scaledX ) {
			scaleX().set(scaledX);
		}
		
		if ( scaleFactor().get().doubleValue() != bestScaleFactor ) {
			scaleFactor().set(bestScaleFactor);
		}
		
		
		
		// Radii under the chosen scale, sorted ascending below, feed the minimum-radius fit.
		List<Double> radii = new ArrayList<Double>(responsesBySample.size());
		for (List<EndpointResponseAuto> responsesList : responsesBySample.values()) {
			for (EndpointResponseAuto response : responsesList) {

				double r1 = (response.response1() != null && response.response1().get() != null ? response.response1().get() * (scaledX ? bestScaleFactor : 1.0) : 0.0),
						r2 = (response.response2() != null && response.response2().get() != null ? response.response2().get() * (scaledX ? 1.0 : bestScaleFactor) : 0.0);
						
				double radius = Math.sqrt(r1 * r1 + r2 * r2);
				radii.add(radius);
			}
		}
		
		
		// With no responses, the radius, angle and cluster outputs are left as they were.
		if ( radii.size() == 0 )
			return;
		
		Collections.sort(radii);
		
		// Entry i holds the likelihood of splitting the sorted radii at i: the i smallest as
		// exponential, weighted by i/n, and the rest as uniform, weighted by 1 - i/n. Entries 0
		// and n-1 stay zero, so a split always leaves at least one radius below and two above.
		double[] lDensityOverI = new double[radii.size()];
		// The no-split model gets prior weight 0.999 and the remaining 0.001 is shared equally
		// among the n split positions; for example, 10 radii give each split a prior of 0.0001.
		double epsilon = 0.001 / (double) radii.size(), totalP = 0.0;
		
		for ( int i = 0; i < lDensityOverI.length; i++ ) {
			
			lDensityOverI[i] = 0.0;
		}
		
		for ( int i = 1; i < radii.size()-1; i++ ) {
			
			double ratio = (double) i / (double) radii.size();
			
			double rwat = expP(radii.subList(0, i), ratio) * rectangleP(radii.subList(i, radii.size()), 1.0-ratio);
			
			lDensityOverI[i] = rwat;
		}
		
		// Likelihood with no radius threshold
		double rwat = rectangleP(radii, 1.0);
		
		double allClear = 0.999;
		
		totalP = rwat * allClear;
		
		for ( int i = 0; i < lDensityOverI.length; i++ )
			totalP += lDensityOverI[i] * epsilon;
		
		double maxP = 0.0;
		int maxI = -1;
		// Picks the split with the largest posterior share of totalP; maxI stays -1 if every split
		// likelihood is zero.
		for ( int i = 0; i < lDensityOverI.length; i++ ) {
			
			double localP = lDensityOverI[i] * epsilon / totalP;
			if ( localP > maxP ) {
				
				maxP = localP;
				maxI = i;
			}
		}
		
		// Posterior share of the no-split model; if it beats the best split, no radius threshold
		// is used.
		double rwatForRealThough = (rwat * allClear) / totalP;
		
		double bestRadius = 0.0;
		// Entry 0 is always zero, so a winning maxI is at least 1 and maxI-1 is valid. The
		// threshold is the midpoint of the radii either side of the split; radii 0.2 and 0.6 give
		// 0.4.
		if ( rwatForRealThough > maxP || maxI < 0 ) bestRadius = 0.0;
		else bestRadius = (radii.get(maxI-1) + radii.get(maxI)) * 0.5;
		
		if ( bestRadius != autoMinRadius.get().radius().get() ) {
			autoMinRadius.get().radius().set(bestRadius);
		}
		
		
		
		// Points at or inside the fitted radius are left out of the angle clustering.
		List<Double> responseAngles = new ArrayList<Double>(responsesBySample.size() + 2);
		for (List<EndpointResponseAuto> responsesList : responsesBySample.values()) {
			for (EndpointResponseAuto response : responsesList) {

				double r1 = (response.response1() != null && response.response1().get() != null ? response.response1().get() * (scaledX ? bestScaleFactor : 1.0) : 0.0),
						r2 = (response.response2() != null && response.response2().get() != null ? response.response2().get() * (scaledX ? 1.0 : bestScaleFactor) : 0.0);
				
				double radius = Math.sqrt(r1 * r1 + r2 * r2);
				double angle = Math.atan2(r2, r1);
				
				if ( radius > bestRadius )
					responseAngles.add(angle);
			}
		}
		
		Collections.sort(responseAngles);
		
		// With no angle left, get(0) throws IndexOutOfBoundsException, which analyse reports as
		// insufficient data.
		double minAngle = responseAngles.get(0), maxAngle = responseAngles.get(responseAngles.size()-1);
		double angleRange = maxAngle - minAngle;
		minAngle -= angleRange * 0.05;
		maxAngle += angleRange * 0.05;
		minAngle = Math.min(minAngle, 0);
		maxAngle = Math.max(maxAngle, Math.PI / 2);
		

		List<Vec> angleData = new ArrayList<Vec>(responseAngles.size());
		for ( int i = 0; i < responseAngles.size(); i++ )
			angleData.add(Vecs.vec(responseAngles.get(i)));
		
		// Merges clusters of the one-dimensional angles while canCluster() holds, stopping at the
		// first merge whose returned p is below 0.5.
		BayesClusterTree clusterTree = new BayesClusterTree(angleData);
		while ( clusterTree.canCluster() ) {
			if ( clusterTree.cluster(0.5, true).p < 0.5 )
				break;
		}
		
		// Forces further merges with cluster(0.0, true) until at most three clusters remain, the
		// most the three-entry pattern can describe.
		if ( clusterTree.nNonNullClusters() > 3 ) {
			while ( clusterTree.nNonNullClusters() > 3 ) {
				clusterTree.cluster(0.0, true);
			}
		}
		
		// One-hot marker of the cluster count: slot 0 for one cluster, 1 for two, 2 for three; it
		// selects the branch below.
		double[] clusterAngles = new double[] {0.0, 0.0, 0.0};
		clusterAngles[clusterTree.nNonNullClusters()-1] = 1.0;
		
		// Only the slot for the actual count is filled. cStarts gets the first index where
		// adjacent sorted angles change cluster, and cEnds the last such index when there are
		// further changes. Three runs starting at 0, 4 and 8 give cStarts[2] = 4 and cEnds[2] = 8.
		int[] cStarts = new int[] {0, 0, 0}, cEnds = new int[] {0, 0, 0};
		for ( int i = 1; i < responseAngles.size(); i++ ) {
			
			if ( clusterTree.classifier(i) != clusterTree.classifier(i-1) ) {
				if ( cStarts[clusterTree.nNonNullClusters()-1] == 0 )
					cStarts[clusterTree.nNonNullClusters()-1] = i;
				else
					cEnds[clusterTree.nNonNullClusters()-1] = i;
			}
		}
		
		// Outer bounds lie 1% of the angle range beyond the extremes, but never inside 0 to π/2.
		// Angles 0.1 to 1.4 give a range of 1.3, so the bounds are 0 and π/2.
		double thresholdLower = Math.min(0.0, responseAngles.get(0) - (responseAngles.get(responseAngles.size()-1) - responseAngles.get(0)) / 100.0),
				thresholdUpper = Math.max(Math.PI / 2, responseAngles.get(responseAngles.size()-1) + (responseAngles.get(responseAngles.size()-1) - responseAngles.get(0)) / 100.0);
		
		double threshLower = thresholdLower, threshUpper = thresholdUpper;
		
		
		CListDefault<Boolean> expectedClusters = new CListDefault<Boolean>();
		
		int largestClusterIndex = 0;
		if ( clusterAngles[1] > clusterAngles[0] && clusterAngles[1] > clusterAngles[2] ) largestClusterIndex = 1;
		else if ( clusterAngles[2] > clusterAngles[0] && clusterAngles[2] > clusterAngles[1] ) largestClusterIndex = 2;
		
		// Two clusters: cStarts[1] separates the lower group from the upper one, and the two group
		// means decide which of three patterns fits.
		if ( largestClusterIndex == 1 ) {
			
			double threshold = (responseAngles.get(cStarts[1]-1) + responseAngles.get(cStarts[1])) / 2.0;
			
			double[] meanAngles = new double[] {0.0, 0.0};
			for ( int i = 0; i < cStarts[1]; i++ )
				meanAngles[0] += responseAngles.get(i);
			meanAngles[0] /= cStarts[1];
			for ( int i = cStarts[1]; i < responseAngles.size(); i++ )
				meanAngles[1] += responseAngles.get(i);
			meanAngles[1] /= responseAngles.size() - cStarts[1];
			
			// the threshold should divide homozygotes from everything else
			
			if ( meanAngles[0] < Math.PI / 8.0 ) {
				
				// When the lower group's mean is below π/8 (22.5°): an upper mean below 3π/8
				// (67.5°) reads as clusters 0 and 1; otherwise it reads as clusters 0 and 2, with
				// a narrow middle band between the groups.
				if ( meanAngles[1] < 3.0 * Math.PI / 8.0 ) {
					
					// Example: boundary angles 0.3 and 0.9 give 0.6·0.3 + 0.4·0.9 = 0.54 rad, a
					// threshold nearer the lower group.
					threshLower = responseAngles.get(cStarts[1]-1) * 0.6 + responseAngles.get(cStarts[1]) * 0.4;
					threshUpper = thresholdUpper;
					
					// Positive, positive, negative
					expectedClusters.clear();
					expectedClusters.add(true);
					expectedClusters.add(true);
					expectedClusters.add(false);
				}
				else {
	
					threshLower = responseAngles.get(cStarts[1]-1) * 0.6 + responseAngles.get(cStarts[1]) * 0.4;
					// Both thresholds lie between the groups: boundary angles 0.3 and 0.9 give
					// 0.54 and 0.66, leaving an empty middle band.
					threshUpper = responseAngles.get(cStarts[1]-1) * 0.4 + responseAngles.get(cStarts[1]) * 0.6;
					
					// Positive, negative, positive
					expectedClusters.clear();
					expectedClusters.add(true);
					expectedClusters.add(false);
					expectedClusters.add(true);
				}
			}
			
			else {
				
				// Lower group mean at or above π/8: reads as clusters 1 and 2, with no lower cut
				// and the upper threshold at the midpoint of the boundary angles.
				threshLower = thresholdLower;
				threshUpper = (responseAngles.get(cStarts[1]-1) + responseAngles.get(cStarts[1])) * 0.5;
				
				// Negative, positive, positive
				expectedClusters.clear();
				expectedClusters.add(false);
				expectedClusters.add(true);
				expectedClusters.add(true);
			}
			
		}
		else if ( largestClusterIndex == 2 ) {
			
			// All three clusters are present
			
			expectedClusters.clear();
			// Three clusters: the thresholds sit at the midpoints of the first and last cluster
			// boundaries.
			expectedClusters.add(true);
			expectedClusters.add(true);
			expectedClusters.add(true);
			
			threshLower = (responseAngles.get(cStarts[2]-1) + responseAngles.get(cStarts[2])) / 2.0;
			threshUpper = (responseAngles.get(cEnds[2]-1) + responseAngles.get(cEnds[2])) / 2.0;
		}
		else {
						
			// One cluster: its mean angle picks its band, and the thresholds are pushed so that
			// every angle falls inside that band.
			double meanAngle = 0.0;
			for ( Double angle : responseAngles ) meanAngle += angle;
			meanAngle /= responseAngles.size();
			
			if ( meanAngle < Math.PI / 8.0 ) {
				
				threshUpper = thresholdUpper;
				// Example: a largest angle of 0.3 and an upper bound of π/2 give a lower threshold
				// of about 0.935 rad, above every angle.
				threshLower = (responseAngles.get(responseAngles.size()-1) + threshUpper) / 2.0;
				
				// Positive, negative, negative
				expectedClusters.clear();
				expectedClusters.add(true);
				expectedClusters.add(false);
				expectedClusters.add(false);
			}
			else if ( meanAngle < 3.0 * Math.PI / 8.0 ) {
				
				threshLower = 0.0;
				threshUpper = thresholdUpper;
				
				// Negative, positive, negative
				expectedClusters.clear();
				expectedClusters.add(false);
				expectedClusters.add(true);
				expectedClusters.add(false);
			}
			else {
				
				threshLower = 0.0;
				// Half the smallest angle, so every angle lies above the upper threshold; a
				// smallest angle of 1.2 gives 0.6.
				threshUpper = (responseAngles.get(0) + threshLower) / 2.0;
				
				// Negative, negative, positive
				expectedClusters.clear();
				expectedClusters.add(false);
				expectedClusters.add(false);
				expectedClusters.add(true);
			}
		}
		
		
		
		// The data-derived pattern is stored whenever it differs; the settings' specification is
		// overwritten only while it is still default.
		if ( !autoExpectedClusters.get().presentClusters().get().equals(expectedClusters) ) {
			autoExpectedClusters.get().presentClusters().set(expectedClusters);
		}
		if ( presenceSpecProp.get().isDefault().get() && !presenceSpecProp.get().presentClusters().get().equals(expectedClusters) ) {
			presenceSpecProp.get().presentClusters().set(expectedClusters);
		}
		
		
		// A non-default specification in the settings forces the cluster count, and the thresholds
		// then follow the chosen clusters. The expected-cluster outputs set above are kept as they
		// are.
		if ( !presenceSpecProp.get().isDefault().get() ) {
			
			// Must follow the expected clusters
			
			clusterTree = new BayesClusterTree(angleData);
			// Starts from a fresh tree and merges unconditionally until no more clusters remain
			// than the specification allows.
			while ( clusterTree.nNonNullClusters() > presenceSpecProp.get().nClustersPresent() ) {
				clusterTree.cluster(0.0, true);
			}
			
			clusterAngles = new double[] {0.0, 0.0, 0.0};
			clusterAngles[clusterTree.nNonNullClusters()-1] = 1.0;
			
			cStarts = new int[] {0, 0, 0};
			cEnds = new int[] {0, 0, 0};
			for ( int i = 1; i < responseAngles.size(); i++ ) {
				
				if ( clusterTree.classifier(i) != clusterTree.classifier(i-1) ) {
					if ( cStarts[clusterTree.nNonNullClusters()-1] == 0 )
						cStarts[clusterTree.nNonNullClusters()-1] = i;
					else
						cEnds[clusterTree.nNonNullClusters()-1] = i;
				}
			}
			
			
			int nSpecClusters = presenceSpecProp.get().nClustersPresent();
			
			if ( nSpecClusters == 1 ) {
				
				// Index of the chosen cluster: 0 puts every angle below the lower threshold, 1
				// opens both thresholds to the outer bounds, and 2 puts every angle above the
				// upper threshold.
				int onCluster = presenceSpecProp.get().clustersPresent()[0];
				
				if ( onCluster == 0 ) {
					
					threshUpper = thresholdUpper;
					
					threshLower = (responseAngles.get(responseAngles.size()-1) + threshUpper) / 2.0;
				}
				
				else if ( onCluster == 1 ) {
					
					threshLower = thresholdLower;
					threshUpper = thresholdUpper;
				}
				
				else if ( onCluster == 2 ) {
					
					threshLower = thresholdLower;
					
					threshUpper = (responseAngles.get(0) + threshLower) / 2.0;
				}

			}
			
			else if ( nSpecClusters == 2 ) {
				
				// Uses the same threshold placement as the automatic two-cluster branches, for the
				// pairs 0 and 1, 0 and 2, or 1 and 2.
				if ( presenceSpecProp.get().isClusterPresent(0) ) {
					
					if ( presenceSpecProp.get().isClusterPresent(1) ) {

						threshLower = responseAngles.get(cStarts[1]-1) * 0.6 + responseAngles.get(cStarts[1]) * 0.4;
						threshUpper = thresholdUpper;
					}
					else {
						
						threshLower = responseAngles.get(cStarts[1]-1) * 0.6 + responseAngles.get(cStarts[1]) * 0.4;
						threshUpper = responseAngles.get(cStarts[1]-1) * 0.4 + responseAngles.get(cStarts[1]) * 0.6;
					}
				}
				
				else {
				
					threshLower = thresholdLower;
					threshUpper = responseAngles.get(cStarts[1]-1) * 0.5 + responseAngles.get(cStarts[1]) * 0.5;
				}
				
			}
			
			else if ( nSpecClusters == 3 ) {
				
				threshLower = (responseAngles.get(cStarts[2]-1) + responseAngles.get(cStarts[2])) / 2.0;
				threshUpper = (responseAngles.get(cEnds[2]-1) + responseAngles.get(cEnds[2])) / 2.0;
				
			}
			
			else {
				// Unexpected case
				System.out.println("UNEXPECTED CASE IN EndpointAnalysis");
			}
		}
		
		
		
		// Radians to degrees; for example, 0.54 rad becomes about 30.94°.
		double minAngleNew = threshLower * (180.0 / Math.PI), maxAngleNew = threshUpper * (180.0 / Math.PI);
		
		if ( minAngleNew != autoMinAngle.get().angleInDegrees().get() ) {
			autoMinAngle.get().angleInDegrees().set(minAngleNew);
		}
		
		if ( maxAngleNew != autoMaxAngle.get().angleInDegrees().get() ) {
			autoMaxAngle.get().angleInDegrees().set(maxAngleNew);
		}
		
	}
	
	
	/**
	 * Likelihood of the sample under a uniform distribution over its own range, each point
	 * weighted by scale: (scale / (max - min))^n. Example: {1, 3, 5} with scale 0.5 gives (0.5 /
	 * 4)^3 ≈ 0.00195. An empty sample gives 1.0.
	 */
	private double rectangleP(List<Double> sample, double scale) {
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		
		for (Double v : sample) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		
		return Math.pow(scale / (max - min), sample.size());
	}
	
	
	/**
	 * Likelihood of the sample under an exponential distribution whose rate is fitted as 1/mean,
	 * each point weighted by scale. Example: {1, 3} with scale 0.2 has mean 2 and rate 0.5, giving
	 * 0.1·e^-0.5 × 0.1·e^-1.5 ≈ 0.00135.
	 */
	private double expP(List<Double> sample, double scale) {
		double mean = 0.0;
		for ( Double v : sample ) mean += v;
		
		mean /= sample.size();
		
		double lambda = 1.0 / mean;
		
		double prod = 1.0;
		for ( Double v : sample ) {
			prod *= scale * lambda * Math.exp(-lambda * v);
		}
		
		return prod;
	}
	
	
	/**
	 * Averages response1 and response2 separately, each over the entries where that value is
	 * present. Returns null for a null or empty list, or when either value is absent from every
	 * entry. Example: (1.0, 2.0) and (3.0, null) give (2.0, 2.0).
	 */
	private EndpointResponseAuto meanResponse(List<EndpointResponseAuto> responses) {
		if(responses == null || responses.isEmpty()) return null;
		double sum1 = 0.0, sum2 = 0.0;
		int v1 = 0, v2 = 0;
		for(EndpointResponseAuto response : responses) if(response != null) {
			Double r1 = response.response1().get(), r2 = response.response2().get();
			if(r1 != null) {sum1 += r1; v1++;}
			if(r2 != null) {sum2 += r2; v2++;}
		}
		if(v1 == 0 || v2 == 0) return null;
		return new EndpointResponseDefaultAuto(sum1 / v1, sum2 / v2);
	}
	
	/**
	 * Only an assignment of type UNKNOWN yields a curve, built from the target's dye, the well's
	 * cached dye set and the well index; any other type, or no assignment, yields null.
	 */
	private List<Vec> getCurve(TAControl control, Set<Dye> dyes, PCRTarget target, Profile profile, Acquisitions acq, int ind) {
		if(control != null && control.type().get() == TargetType.UNKNOWN) {
			return AnalysisUtils.amplificationCurveCombined(profile, acq, target.dye().get(), dyes, ind);
		}
		return null;
	}
	
	@Override
	public Prop<AnalysisState> state() {return state;}

	@Override
	public Prop<Double> progress() {return progress;}

	@Override
	public Prop<CList<Problem>> problems() {return problems;}
	
	@Override
	public Prop<ImmutableIcon> illustration() {return illustration;}

	public Prop<AngleThreshold> autoMinAngle() {return autoMinAngle;}
	public Prop<AngleThreshold> autoMaxAngle() {return autoMaxAngle;}
	public Prop<RadiusThreshold> autoMinRadius() {return autoMinRadius;}

	public Prop<EndpointAnalysisSettingsAuto> endpointSettings() {return endpointSettings;}
	public Prop<Experiment> experiment() {return experiment;}
	public Prop<CList<SampleEndpointCallAuto>> callsBySample() {return callsBySample;}
	public Prop<CList<SampleEndpointCallAuto>> callsByWell() {return callsByWell;}
	
	public Prop<Boolean> scaleX() {return scaleX;}
	public Prop<Double> scaleFactor() {return scaleFactor;}
	
	public Prop<ClusterPresenceSpecification> autoExpectedClusters() {return autoExpectedClusters;}
	
	public Prop<CList<EndpointResponseAuto>> responsesByWell() {return responsesByWell;}

	@Override
	public Prop<String> name() {return name;}
	@Override
	public Prop<String> description() {return description;}

	@Override
	public Prop<AnalysisSettings> settings() {return settings;}

	/**
	 * Disposes the five executors created by the constructor.
	 */
	@Override
	public void dispose()
	{
		taskExe.dispose();
		target1UpdateExe.dispose();
		target2UpdateExe.dispose();
		resizeExe.dispose();
		anglesUpdateExe.dispose();
	}
	
	/**
	 * Static path steps that expose this bean's Props to Props.from(...).via(...) chains; each
	 * returns the same Prop instance as the matching getter.
	 */
	public static final PathStep<EndpointAnalysisAuto, Boolean> toScaleX = new PathStep<EndpointAnalysisAuto,Boolean>()
			{
				@Override
				public Prop<Boolean> transform(EndpointAnalysisAuto input)
				{
					return input.scaleX();
				}
			};
	
	public static final PathStep<EndpointAnalysisAuto, Double> toScaleFactor = new PathStep<EndpointAnalysisAuto,Double>()
			{
				@Override
				public Prop<Double> transform(EndpointAnalysisAuto input)
				{
					return input.scaleFactor();
				}
			};
			
	public static final PathStep<EndpointAnalysisAuto, ClusterPresenceSpecification> toAutoExpectedClusters = new PathStep<EndpointAnalysisAuto,ClusterPresenceSpecification>()
			{
				@Override
				public Prop<ClusterPresenceSpecification> transform(EndpointAnalysisAuto input)
				{
					return input.autoExpectedClusters();
				}
			};

	public static final PathStep<EndpointAnalysisAuto, CList<SampleEndpointCallAuto>> toCallsBySample = new PathStep<EndpointAnalysisAuto,CList<SampleEndpointCallAuto>>()
			{
				@Override
				public Prop<CList<SampleEndpointCallAuto>> transform(EndpointAnalysisAuto input)
				{
					return input.callsBySample();
				}
			};

	public static final PathStep<EndpointAnalysisAuto, CList<SampleEndpointCallAuto>> toCallsByWell = new PathStep<EndpointAnalysisAuto,CList<SampleEndpointCallAuto>>()
			{
				@Override
				public Prop<CList<SampleEndpointCallAuto>> transform(EndpointAnalysisAuto input)
				{
					return input.callsByWell();
				}
			};
			
	public static final PathStep<EndpointAnalysisAuto, CList<EndpointResponseAuto>> toResponsesByWell = new PathStep<EndpointAnalysisAuto,CList<EndpointResponseAuto>>()
			{
				@Override
				public Prop<CList<EndpointResponseAuto>> transform(EndpointAnalysisAuto input)
				{
					return input.responsesByWell();
				}
			};

	/**
	 * Used by the constructor to route the target list through this bean's own experiment Prop.
	 */
	public static final PathStep<EndpointAnalysisAuto, Experiment> toExperiment = new PathStep<EndpointAnalysisAuto, Experiment>()
	{
		@Override
		public Prop<Experiment> transform(EndpointAnalysisAuto input)
		{
			return input.experiment();
		}
	};

	/**
	 * Used by the constructor to reach the settings' targets, angle thresholds, illustration and
	 * exclusion list.
	 */
	public static final PathStep<EndpointAnalysisAuto, EndpointAnalysisSettingsAuto> toEndpointSettings = new PathStep<EndpointAnalysisAuto, EndpointAnalysisSettingsAuto>()
	{
		@Override
		public Prop<EndpointAnalysisSettingsAuto> transform(EndpointAnalysisAuto input)
		{
			return input.endpointSettings();
		}
	};
	
	public static final PathStep<EndpointAnalysisAuto, AngleThreshold> toAutoMinAngle = new PathStep<EndpointAnalysisAuto, AngleThreshold>()
	{
		@Override
		public Prop<AngleThreshold> transform(EndpointAnalysisAuto input)
		{
			return input.autoMinAngle();
		}
	};
	
	public static final PathStep<EndpointAnalysisAuto, AngleThreshold> toAutoMaxAngle = new PathStep<EndpointAnalysisAuto, AngleThreshold>()
	{
		@Override
		public Prop<AngleThreshold> transform(EndpointAnalysisAuto input)
		{
			return input.autoMaxAngle();
		}
	};
	
	public static final PathStep<EndpointAnalysisAuto, RadiusThreshold> toAutoMinRadius = new PathStep<EndpointAnalysisAuto, RadiusThreshold>()
	{
		@Override
		public Prop<RadiusThreshold> transform(EndpointAnalysisAuto input)
		{
			return input.autoMinRadius();
		}
	};
	
	public static final PathStep<EndpointAnalysisAuto, CList<Object>> toAutoThresholds = new PathStep<EndpointAnalysisAuto,CList<Object>>()
	{
		@Override
		public Prop<CList<Object>> transform(EndpointAnalysisAuto input)
		{
			return input.autoThresholds();
		}
	};

	public ListProp<Object> autoThresholds() {return thresholds;}
	
	/**
	 * Computes the thresholds list. Its sources are the three auto-threshold view Props, and it
	 * returns their current objects in the order min angle, max angle, min radius.
	 */
	private class AllThresholdsCalculation implements Calculation<List<Object>> {
		
		private Set<Prop<?>> sourceProps; 

		/**
		 * An identity-based set keeps the three Props as separate sources however they compare
		 * with equals; it is wrapped unmodifiable before being handed out.
		 */
		public AllThresholdsCalculation() {
			IdentityHashSet<Prop<?>> sources = new IdentityHashSet<Prop<?>>();
			sources.add(autoMinAngle);
			sources.add(autoMaxAngle);
			sources.add(autoMinRadius);
			sourceProps = Collections.unmodifiableSet(sources);
		}

		@Override
		public List<Object> calculate() {
			
			List<Object> objects = new LinkedList<Object>();
			objects.add(autoMinAngle.get());
			objects.add(autoMaxAngle.get());
			objects.add(autoMinRadius.get());
			
			return objects;
		}

		@Override
		public Set<Prop<?>> getSources() {
			return sourceProps;
		}
	}
}
