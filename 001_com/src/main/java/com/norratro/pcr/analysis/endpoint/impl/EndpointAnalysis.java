/*
 * Runs a two-target endpoint analysis on an experiment's wells and publishes the results as
 * observable properties: calls by sample, calls by well, responses by well, and problems. The
 * constructor derives its inputs from the experiment's run, profile and sample data. It wires
 * those inputs into a background TaskExecutor whose task calls analyse with a cancel flag. analyse
 * builds a CurvePair per well and lets the settings extract per-well responses. It then averages
 * them per sample, lets the settings call each sample, and checks genotype-control labels against
 * the resulting clusters. Four synchronous executors run settings-maintenance tasks, and dispose
 * shuts down all five executors.
 */
package com.norratro.pcr.analysis.endpoint.impl;

import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.AnalysisState;
import com.norratro.pcr.analysis.AnalysisUtils;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.endpoint.EndpointCall;
import com.norratro.pcr.analysis.endpoint.EndpointResponse;
import com.norratro.pcr.analysis.endpoint.SampleEndpointCall;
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
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.TargetType;
import com.norratro.pcr.wells.Well;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.concurrency.TaskThrottle;
import org.tornetro.graph.threshold.AngleThreshold;
import org.tornetro.io.Using;
import org.tornetro.problem.Problem;
import org.tornetro.problem.Problem.ProblemSeverity;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.properties.impl.ViewProp;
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

public class EndpointAnalysis extends BeanDefault implements Analysis {
	/** State of the analysis */
	private final Prop<AnalysisState> stateMutable;
	/**
	 * Public read-only view of stateMutable. Only analyse changes the underlying value, moving it
	 * among WAITING_FOR_DATA, PROCESSING, ERROR and UP_TO_DATE.
	 */
	private final Prop<AnalysisState> state;

	/** Progress of the analysis */
    private final Prop<Double> progressMutable;
    /**
     * Read-only view of progressMutable. analyse resets it to 0, moves it through 0 to 0.5 during
     * response extraction and 0.5 to 1 during calling.
     */
    private final Prop<Double> progress;
	
	/** Problems (e.g. errors) arising in this analysis */
	private final Prop<CList<Problem>> problems;
	/**
	 * Backing list passed to createList for the problems property; analyse clears or replaces its
	 * contents rather than the property.
	 */
	private final CList<Problem> problemsList;
	
	/** Settings */
	private final Prop<Experiment> experiment;
	/**
	 * These four derived properties follow the experiment (through its run where needed) and are
	 * among the sources the background task is built on.
	 */
	private final Prop<Acquisitions> acquisitions;
	private final Prop<RunState> runState;
	private final Prop<Profile> profile;
	private final Prop<SampleData> samples;
    /**
     * Editable holder of the endpoint settings; the name, the illustration, the exclusion-list
     * path and both extraction and calling in analyse all read through it.
     */
    private final Prop<EndpointAnalysisSettings> endpointSettings;
    /**
     * Same settings exposed through createSuper as AnalysisSettings, the type the Analysis
     * interface returns from settings().
     */
    private final Prop<AnalysisSettings> settings;
    private final Prop<ImmutableIcon> illustration;
	
	/** Results */
	private final Prop<CList<SampleEndpointCall>> callsBySample;
	/**
	 * One entry per well, in well order; an entry is null where the well has no sample or its
	 * sample received no call.
	 */
	private final Prop<CList<SampleEndpointCall>> callsByWell;
    /**
     * Per-well responses as returned by the extraction step, in well order.
     */
    private final Prop<CList<EndpointResponse>> responsesByWell;
    
    
    /**
     * Well count of the run's device summary; analyse uses it as the bound of both per-well loops.
     */
    private final Prop<Integer> wellCount;
    private final Prop<String> name;
    private final Prop<String> description;
	
    /** Time of creation */
    private final Prop<DateTime> creationTime = editable("creationTime", new DateTime());
    
	@Override
	public Prop<DateTime> creationTime() {
		return creationTime;
	}
	
	/** Task executor */
	private final TaskExecutor taskExe;
	
	/** Settings update executors */
    private final SynchronousTaskExecutor target1UpdateExe;
    private final SynchronousTaskExecutor target2UpdateExe;
    private final SynchronousTaskExecutor resizeExe;
    private final SynchronousTaskExecutor anglesUpdateExe;
	
	@Using({"experiment","settings", "name"})
	public EndpointAnalysis(
			Experiment experiment, 
			EndpointAnalysisSettings endpointSettings, 
			String analysisName) {
		
		stateMutable = PropImmutable.editable(AnalysisState.class, "stateMutable", AnalysisState.PROCESSING);
		state = addProp(ViewProp.unmodifiableProp("state", stateMutable));
		progressMutable = PropImmutable.editable("progressMutable", 0.0);
        progress = addProp(ViewProp.unmodifiableProp("progress", progressMutable));
		
		// Runtime state carries "Do not undo" metadata, as do the result and problem lists created
		// below.
		stateMutable.features().putMetadata("Do not undo");
		state.features().putMetadata("Do not undo");

        this.endpointSettings = editable(EndpointAnalysisSettings.class, "endpointSettings", endpointSettings);
        this.settings = createSuper(AnalysisSettings.class, "settings", this.endpointSettings);
		this.experiment = create(Experiment.class, "experiment", experiment);
        
		// Path experiment → run → device summary → well count, read-only.
		this.wellCount = Props.from(Integer.class, "wellCount", experiment, ReadOnlyProcessor.<Integer>get()).via(Experiment.toRun).via(Run.toSummary).to(DeviceSummary.toWellCount);
		// Both the sources and the calculation use the settings object passed to the constructor
		// (the parameter shadows the field), so the name follows that object's targets.
		this.name = Props.calculatedString("name", new Calculation<String>() {

            @Override
            public Set<? extends Changeable> getSources() {
                Set<Changeable> calcSources = new HashSet<>();
                
                calcSources.add(endpointSettings);
                
                return calcSources;
            }

            @Override
            public String calculate() {
                // Null settings or either target unset gives the fixed name.
                if (endpointSettings == null || endpointSettings.target1().get() == null || endpointSettings.target2().get() == null) {
                    return "Manual Endpoint";
                } else {
                    // For example, targets named A and B give "A, B Endpoint (M)".
                    return endpointSettings.target1().get().name().get() + ", " + endpointSettings.target2().get().name().get() + " Endpoint (M)";
                }
            }
            
        });
        this.description = editable("description", "");
		this.samples = Props.from(SampleData.class, experiment).to(Experiment.toSampleData);
		
		// Targets for auto-updating
        final Prop<CList<PCRTarget>> targetsSource = Props.listFrom(PCRTarget.class, this).via(toExperiment).via(Experiment.toSampleData).to(SampleData.toTargets);
        final Prop<PCRTarget> target1Prop = Props.editableFrom(PCRTarget.class, this).via(toEndpointSettings).to(EndpointAnalysisSettings.toTarget1);
        final Prop<PCRTarget> target2Prop = Props.editableFrom(PCRTarget.class, this).via(toEndpointSettings).to(EndpointAnalysisSettings.toTarget2);
        
        // Target 1 is passed index 0 and target 2 index 1.
        target1UpdateExe = new SynchronousTaskExecutor(SampleDataDefault.targetUpdateTask(targetsSource, target1Prop, 0));
        target2UpdateExe = new SynchronousTaskExecutor(SampleDataDefault.targetUpdateTask(targetsSource, target2Prop, 1));
        
        // Angles for auto-updating
        final Prop<AngleThreshold> minAngleProp = Props.editableFrom(AngleThreshold.class, this).via(toEndpointSettings).to(EndpointAnalysisSettings.toMinAngle);
        final Prop<AngleThreshold> maxAngleProp = Props.editableFrom(AngleThreshold.class, this).via(toEndpointSettings).to(EndpointAnalysisSettings.toMaxAngle);
	    anglesUpdateExe = new SynchronousTaskExecutor(anglesUpdateTask(minAngleProp, maxAngleProp));
	    
		illustration = addProp(Props.from(ImmutableIcon.class, "illustration", this, ReadOnlyProcessor.<ImmutableIcon>get()).
                via(toEndpointSettings).to(Illustrated.toIllustration));
	    
	    this.acquisitions = Props.from(Acquisitions.class, experiment).via(Experiment.toRun).to(Run.toAcquisitions);
	    this.runState = Props.from(RunState.class, experiment).via(Experiment.toRun).to(Run.toState);
		this.profile = Props.from(Profile.class, experiment).to(Experiment.toProfile);
		
		// Sample-ordered calls are stored under the property name "calls".
		this.callsBySample = createList(SampleEndpointCall.class, "calls");
		callsBySample.features().putMetadata("Do not undo");
        this.callsByWell = createList(SampleEndpointCall.class, "callsByWell");
        callsByWell.features().putMetadata("Do not undo");
		this.responsesByWell = createList(EndpointResponse.class, "responsesByWell");
		responsesByWell.features().putMetadata("Do not undo");
		
		
        this.problemsList = new CListDefault<Problem>();
        problemsList.features().putMetadata("Do not undo");
		this.problems = createList(Problem.class, "problems", problemsList);
		problems.features().putMetadata("Do not undo");
		
		/** Background task executor */
		Task task = BuildTask.on(acquisitions,
                        		 runState,
                        		 profile,
                        		 wellCount,
                        		 settings,
                        		 samples).withResponse(new CancellableResponse(){
            @Override
            public void respond(AtomicBoolean cancel)
            {
            	// Runs the whole analysis on the executor's thread; the cancel flag is consulted
            	// after extraction and again just before results are published.
            	analyse(cancel);
            }
        });
        taskExe = new TaskExecutor(task);
        
        // Resize executor built on the settings' exclusion list, given a reference to the
        // experiment property.
        resizeExe = AnalysisExclusionList.makeResizeExecutor(Props.from(AnalysisExclusionList.class, this).
                                                             via(EndpointAnalysis.toEndpointSettings).
                                                             to(EndpointAnalysisSettings.toExclusions),
                                                             ReferenceDefault.create(this.experiment));
	}
	
	/**
	 * Path steps let Props build derived properties that follow an analysis; the constructor uses
	 * toExperiment and toEndpointSettings this way.
	 */
	public static final PathStep<EndpointAnalysis, CList<SampleEndpointCall>> toCallsBySample = new PathStep<EndpointAnalysis, CList<SampleEndpointCall>>() {

        @Override
        public Prop<CList<SampleEndpointCall>> transform(EndpointAnalysis from)
        {
            return from.callsBySample();
        }
	    
	};
	
	public static final PathStep<EndpointAnalysis, CList<SampleEndpointCall>> toCallsByWell = new PathStep<EndpointAnalysis, CList<SampleEndpointCall>>() {

        @Override
        public Prop<CList<SampleEndpointCall>> transform(EndpointAnalysis from)
        {
            return from.callsByWell();
        }
        
    };
	
	public static final PathStep<EndpointAnalysis, CList<EndpointResponse>> toResponsesByWell = new PathStep<EndpointAnalysis, CList<EndpointResponse>>() {

        @Override
        public Prop<CList<EndpointResponse>> transform(EndpointAnalysis from)
        {
            return from.responsesByWell();
        }
        
    };

    public static final PathStep<EndpointAnalysis,Experiment> toExperiment = new PathStep<EndpointAnalysis,Experiment>() {
        @Override
        public Prop<Experiment> transform(EndpointAnalysis from) {
            return from.experiment();
        }
    };
    
    public static final PathStep<EndpointAnalysis,EndpointAnalysisSettings> toEndpointSettings = new PathStep<EndpointAnalysis,EndpointAnalysisSettings>() {
        @Override
        public Prop<EndpointAnalysisSettings> transform(EndpointAnalysis from) {
            return from.endpointSettings();
        }
    };

    
    /**
     * Enforces max ≥ min by raising max to min when it is lower. For example, min 30° and max 20°
     * end as 30° and 30°; min is never changed.
     */
    public static Task anglesUpdateTask(
            final Prop<AngleThreshold> min,
            final Prop<AngleThreshold> max)
    {
        return Props.taskOn(min, max).withResponse(new CancellableResponse() {

            @Override
            public void respond(AtomicBoolean cancel)
            {
                double minDeg = min.get().angleInDegrees().get();
                double maxDeg = max.get().angleInDegrees().get();
                if (maxDeg < minDeg) {
                    max.get().angleInDegrees().set(minDeg);
                }
            }

        });
    }
	
	public void analyse(AtomicBoolean cancel) {
		// Problems are cleared first so earlier errors do not linger while waiting for data.
		problems.get().clear();
		// Only a finished run (AFTER_EXECUTION) is analysed; any other run state leaves
		// WAITING_FOR_DATA and returns.
		if (this.runState.get() != RunState.AFTER_EXECUTION) {
			this.stateMutable.set(AnalysisState.WAITING_FOR_DATA);
			return;
		} else {
			this.stateMutable.set(AnalysisState.PROCESSING);
			this.progressMutable.set(0.0);
		}
		
		boolean success = true;
		Acquisitions acq = acquisitions.get();
		Profile prof = profile.get();
	    final EndpointAnalysisSettings settings = this.endpointSettings.get();
		// Snapshots of the wells and samples lists, so the per-well and per-sample loops index
		// stable lists.
		List<Well> wells = new ArrayList<Well>(experiment.get().sampleData().get().wells().get());
		List<Sample> rawSamples = new ArrayList<Sample>(experiment.get().sampleData().get().samples().get());
		final PCRTarget target1 = settings.target1().get();
		final PCRTarget target2 = settings.target2().get();
		// Both per-well loops run from 0 to wellCount − 1 and index wells and the extraction
		// results by that position. Those lists therefore need at least wellCount entries.
		int wellCount = this.wellCount.get();
		
		// Exclusions are looked up by well position.
		final AnalysisExclusionList exclusions = settings.exclusions().get();
		
		if (target1 == null || target2 == null) {
		    problems.get().add(new ProblemDefault("Please select two targets", "Endpoint Analysis", ProblemSeverity.ERROR));
            this.stateMutable.set(AnalysisState.ERROR);
		    return;
		} 
		// Selecting the same target twice is reported as an error before any curves are read.
		if (target1.equals(target2)) {
	        problems.get().add(new ProblemDefault("Please select different targets", "Endpoint Analysis", ProblemSeverity.ERROR));
            this.stateMutable.set(AnalysisState.ERROR);
            return;
		}
		int total = wellCount;
		
		// One throttle is shared by both per-well loops and invoked once per well.
		TaskThrottle throttle = new TaskThrottle();
		// The dye key set of every well is collected up front, indexed like wells; getCurve
		// combines the target's dye with it.
		final List<Set<Dye>> dyesByWell = new ArrayList<Set<Dye>>();
		for(Well well : wells) {
		    dyesByWell.add(new HashSet<Dye>(well.dyeToAssignments().get().keySet()));
		}
		
		// Exactly one entry per well position, so entry i of the extraction result belongs to well
		// i. An entry is null for a null or excluded well, or one missing a targets map or sample.
		List<CurvePair> ampCurves = new ArrayList<CurvePair>(total);
		
		try {
			for(int i = 0; i < total; ++i) {
			    CurvePair curves = null;
				Well well = wells.get(i);
				Set<Dye> dyes = dyesByWell.get(i);
				if (well != null && !exclusions.excluded(i)) {
				    Map<PCRTarget, TAControl> allTargets = well.targets().get();
				    Sample sample = well.sample().get();
	
				    if (allTargets != null && sample != null) {
				    	// A tac is null when the target is not in the well's map; getCurve then
				    	// returns null, so a CurvePair may hold one or two null curves.
				    	TAControl tac1 = allTargets.get(target1);
				    	TAControl tac2 = allTargets.get(target2);
				        List<Vec> curve1 = getCurve(tac1, dyes, target1, prof, acq, i);
				        List<Vec> curve2 = getCurve(tac2, dyes, target2, prof, acq, i);
				        curves = new CurvePair(curve1, curve2);
				    }
				}
		        ampCurves.add(curves);
                
				throttle.throttle();
			}
		} catch (NoSuchAcquisitionException nsae) {
			problems.get().add(new ProblemDefault("Acquisitions are not available for targets - please check valid data is present, and dyes are calibrated",
					"Endpoint Analysis",
					ProblemSeverity.ERROR));
			this.stateMutable.set(AnalysisState.ERROR);
			return;
		}
        
		List<Problem> endpointProblems = new ArrayList<>();
		// Extraction gets the per-well curve pairs, and its progress is mapped into the first
		// half, e.g. 0.4 shows as 0.2.
		ListAnalysisResult endpointResult = ((EndpointAnalysisSettings) endpointSettings().get()).extractEndpointResponses(ampCurves, new ListAnalysis.AnalysisProgressListener() {

            @Override
            public void progress(double value)
            {
                progressMutable.set(value * 0.5);
            }
		    
		}, cancel);
		endpointProblems.addAll(endpointResult.getProblems());
        
		// Leave here if the analysis was cancelled
        if (cancel.get()) {
            return;
        }
        
		// acquire/release bracket the problem and state updates, with release in finally so an
		// exception cannot leave it held.
		if (!endpointResult.isSuccessful()) {
		    Props.getPropSystem().getChangeSystem().acquire();
		    try {
                problems.get().replace(endpointProblems);
                stateMutable.set(AnalysisState.ERROR);
		    } finally {
		        Props.getPropSystem().getChangeSystem().release();
		    }
		    return;
		}
		
		// Groups per-well responses by sample, so replicate wells of one sample are averaged
		// together. HashMap accepts a null key, so responses of wells without a sample group under
		// null.
		Map<Sample, List<EndpointResponse>> wellResponsesBySample = new HashMap<>();
		
		List<EndpointResponse> respByWell = endpointResult.getCalls();
		
        for (int i = 0; i < total; i++) {
            Well well = wells.get(i);
            // Extraction results are read by well position, matching the one-entry-per-well list
            // passed in.
            EndpointResponse resp = respByWell.get(i);
            if (well != null && resp != null) {
                Sample sample = well.sample().get();
                
                List<EndpointResponse> wellResponses = wellResponsesBySample.get(sample);
                if (wellResponses == null) {
                    wellResponses = new ArrayList<>();
                    wellResponsesBySample.put(sample, wellResponses);
                }
                
                wellResponses.add(resp);
                
                
            }
            
            
            throttle.throttle();
        }
		
		// Samples whose wells gave no usable mean are left out of this map.
		Map<Sample, EndpointResponse> calledRespBySample = new HashMap<>();
		
		for (Sample sample : wellResponsesBySample.keySet()) {
		    EndpointResponse mean = meanResponse(wellResponsesBySample.get(sample));
		    if (mean != null) {
		        calledRespBySample.put(sample, mean);
		    }
		}
		
		// Aligned with rawSamples: entry i is the mean for sample i, or null when it has none.
		List<EndpointResponse> sampleResponses = new ArrayList<>(rawSamples.size());
		
		for (Sample sample : rawSamples) {
		    sampleResponses.add(calledRespBySample.get(sample));
		}

        // Calling progress fills the second half, e.g. 0.4 shows as 0.7.
        ListAnalysisResult callingResult = ((EndpointAnalysisSettings) endpointSettings().get()).callEndpointResponses(sampleResponses, new ListAnalysis.AnalysisProgressListener() {

            @Override
            public void progress(double value)
            {
                progressMutable.set(0.5 + (value * 0.5));
            }
            
        }, cancel);

        List<SampleEndpointCall> calls2 = new ArrayList<>();
        Map<Sample, SampleEndpointCall> callBySample = new HashMap<>();
        List<SampleEndpointCall> callsByWell = new ArrayList<>();
        
        // A failed calling step marks the analysis as failed but still goes on to publish its
        // problems. The three result lists are then replaced with empty lists unless the run was
        // cancelled.
        if (!callingResult.isSuccessful()) {
            success = false;
        } else {
            // Calls are taken by position, so call i belongs to rawSamples.get(i).
            if (!callingResult.getCalls().isEmpty()) {
                for (int i = 0; i < rawSamples.size(); i++) {
                    SampleEndpointCall call = new SampleEndpointCallDefault(rawSamples.get(i), (EndpointCall) callingResult.getCalls().get(i));
                    calls2.add(call);
                    callBySample.put(rawSamples.get(i), call);
                }
                
                // Per-well calls, in wells order, are looked up through each well's sample.
                for (int i = 0; i < wells.size(); i++) {
                    Sample sample = wells.get(i).sample().get();
                    SampleEndpointCall call = sample == null ? null : callBySample.get(sample);
                    callsByWell.add(call);
                }
            }
        }
        
        // Check for multiple calls, with different allele labels
        List<Problem> genotypeControls = new LinkedList<Problem>();
        // Walks wells and per-well calls in step and stops at the shorter list. When no calls were
        // produced, callsByWell is empty and no genotype checks run.
        Iterator<Well> wellIt = wells.iterator();
        Iterator<SampleEndpointCall> callIt = callsByWell.iterator();
        
        // Four clusters indexed by call1 + 2 × call2, each mapping a control name to plate labels;
        // TreeMap keeps names sorted.
        List<Map<String, List<String>>> clusters = new ArrayList<>();
        clusters.add(new TreeMap<String, List<String>>());
        clusters.add(new TreeMap<String, List<String>>());
        clusters.add(new TreeMap<String, List<String>>());
        clusters.add(new TreeMap<String, List<String>>());
        
        int wellIndex = 0;
        while (wellIt.hasNext() && callIt.hasNext()) {
            // Plate label of the current position, taken from the run layout.
            String plateLabel = experiment.get().run().get().layout().get().position(wellIndex, wells.size()).name();
        
            Well well = wellIt.next();
            SampleEndpointCall call = callIt.next();
            
            // Assignments are looked up by each target's dye.
            TAControl tac1 = well.dyeToAssignments().get().get(target1.dye().get());
            TAControl tac2 = well.dyeToAssignments().get().get(target2.dye().get());
            
            String switchText = null;
            
            // Two genotype controls with different names in one well are an error. The same name
            // on both, or a single control, gives the label used for clustering.
            if (tac1 != null && tac2 != null) {
                if (tac1.genotypeControl().get() && tac2.genotypeControl().get()) {
                    if (!tac1.name().get().equals(tac2.name().get())) {
                        genotypeControls.add(new ProblemDefault("2 distinct genotype controls were assigned to well " + plateLabel + ".", tac1.name().get() + " and " + tac2.name().get(), ProblemSeverity.ERROR));
                    } else {
                        switchText = tac1.name().get();
                    }
                } else if (tac1.genotypeControl().get()) {
                    switchText = tac1.name().get();
                } else if (tac2.genotypeControl().get()) {
                    switchText = tac2.name().get();
                }
            } 
            
            // The well joins a cluster only when it has a label and a call whose two parts are
            // both non-null.
            if (switchText != null && call != null && call.call().get().call1().get() != null && call.call().get().call2().get() != null) {
                // For example, call1 false and call2 true give 0 + 2 = 2, the "Homozygote 2"
                // cluster.
                int cluster = call.call().get().call1().get() ? 1 : 0;
                cluster += 2 * (call.call().get().call2().get() ? 1 : 0);
                
                final Map<String, List<String>> clustersByControl = clusters.get(cluster);
                if (!clustersByControl.containsKey(switchText)) {
                    clustersByControl.put(switchText, new LinkedList<String>());
                }
                clustersByControl.get(switchText).add(plateLabel);
            }
            
            wellIndex++;
        }
        
        // Names indexed by the cluster number computed above.
        String[] clusterNames = new String[] {"Negative", "Homozygote 1", "Homozygote 2", "Heterozygote"};
        
        // Each control name maps to the cluster indices it appears in, in ascending order.
        Map<String, List<Integer>> clusterListsByControl = new TreeMap<>();
        
        int clusterIndex = 0;
        for (Map<String, List<String>> cluster : clusters) {
        
            for (Entry<String, List<String>> entry : cluster.entrySet()) {
                if (!clusterListsByControl.containsKey(entry.getKey())) {
                    clusterListsByControl.put(entry.getKey(), new LinkedList<Integer>());
                }
                clusterListsByControl.get(entry.getKey()).add(clusterIndex);
            }
        
            // More than one control name in one cluster gives a warning listing every well in that
            // cluster, e.g. "(wells A1 B2 )".
            if (cluster.size() > 1) {
                String wellText = "(wells ";
                for (Iterator<Entry<String, List<String>>> it = cluster.entrySet().iterator(); it.hasNext(); ) {
                    Entry<String, List<String>> entry = it.next();
                    for (String well : entry.getValue()) {
                        wellText += well + " ";
                    }
                }
                wellText += ")";
                genotypeControls.add(new ProblemDefault(cluster.size() + " different genotype controls are in the " + clusterNames[clusterIndex] + " cluster. " + wellText, "Genotype controls", ProblemSeverity.WARNING));
            }
            
            clusterIndex++;
        }
        
        // A control whose name lands in more than one cluster gets its own warning.
        for (Entry<String, List<Integer>> entry : clusterListsByControl.entrySet()) {
            
            if (entry.getValue().size() > 1) {
                genotypeControls.add(new ProblemDefault(entry.getKey() + " occurs in multiple clusters.", "Genotype controls", ProblemSeverity.WARNING));
            }
        }
	    
        // All published updates happen between acquire and release.
        Props.getPropSystem().getChangeSystem().acquire();
        
        try {
            // Result lists are replaced only if not cancelled; problems and state are published
            // either way.
            if (!cancel.get()) {
                callsBySample.get().replace(calls2);
                this.callsByWell.get().replace(callsByWell);
                this.responsesByWell.get().replace(respByWell);
            }
            genotypeControls.addAll(callingResult.getProblems());
            problems.get().replace(genotypeControls); 
            
            // UP_TO_DATE only when calling succeeded; otherwise ERROR.
            this.stateMutable.set(success ? AnalysisState.UP_TO_DATE : AnalysisState.ERROR);
        } finally {
            Props.getPropSystem().getChangeSystem().release();
        }
	}
	
	/**
	 * Averages response1 and response2 separately over their non-null values. For example, (1.0,
	 * null) and (3.0, 4.0) give (2.0, 4.0). It returns null for a null or empty list, or when
	 * either side has no values.
	 */
	private EndpointResponse meanResponse(List<EndpointResponse> wellResponses) {
	    if (wellResponses == null || wellResponses.isEmpty()) {
	        return null;
	    }
	    
	    double total1 = 0.0;
	    double total2 = 0.0;
	    
	    int counted1 = 0;
	    int counted2 = 0;
	    
	    for (EndpointResponse resp : wellResponses) {
	        if (resp != null) {
	            Double resp1 = resp.response1().get();
	            Double resp2 = resp.response2().get();
	        
	            if (resp1 != null) {
	                total1 += resp1;
	                counted1++;
	            }
	            
                if (resp2 != null) {
                    total2 += resp2;
                    counted2++;
                }
	        }
	    }
	    
	    if (counted1 > 0 && counted2 > 0) {
	        return new EndpointResponseDefault(total1 / counted1, total2 / counted2);
	    } else {
	        return null;
	    }
	    
	}

    /**
     * Get the amplification curve for a given target in a well, or null
     * if the target is not assigned there as an unknown
     */
    private List<Vec> getCurve(TAControl tac, Set<Dye> dyes, PCRTarget target, Profile prof, Acquisitions acq, int index) {

        // The curve combines the target's dye with all dyes in the well at this position;
        // analyse's NoSuchAcquisitionException handler surrounds these calls.
        List<Vec> drift1 = null;
        if (tac != null && tac.type().get() == TargetType.UNKNOWN) {
            drift1 = AnalysisUtils.amplificationCurveCombined(prof, acq, target.dye().get(), dyes, index);
        }
        
        return drift1;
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
	public Prop<ImmutableIcon> illustration() {
		return illustration;
	}

	@Override
	public Prop<CList<Problem>> problems() {
		return problems;
	}

    /**
     * These accessors return the Prop instances built in the constructor; the path steps above
     * read through them.
     */
    public Prop<EndpointAnalysisSettings> endpointSettings() {
        return endpointSettings;
    }

    public Prop<Experiment> experiment() {
        return experiment;
    }

    public Prop<CList<SampleEndpointCall>> callsBySample() {
        return callsBySample;
    }

    public Prop<CList<SampleEndpointCall>> callsByWell() {
        return callsByWell;
    }

    public Prop<CList<EndpointResponse>> responsesByWell() {
        return responsesByWell;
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
    public Prop<AnalysisSettings> settings()
    {
        return settings;
    }

    /**
     * Disposes the background task executor and the four settings executors.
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
	
}
