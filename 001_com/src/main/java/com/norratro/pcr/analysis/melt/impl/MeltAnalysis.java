package com.norratro.pcr.analysis.melt.impl;

import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.AnalysisState;
import com.norratro.pcr.analysis.AnalysisUtils;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.melt.MeltAnalysisSettings;
import com.norratro.pcr.analysis.melt.MeltCall;
import com.norratro.pcr.analysis.melt.MeltPeak;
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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.concurrency.TaskThrottle;
import org.tornetro.graph.threshold.HThreshold;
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
import org.tornetro.vector.Vec;
import org.tornetro.view.info.Illustrated;

/**
 * An analysis for melt data.
 * <p>
 * The analysis is on a {@link Experiment} instance. It iterates
 * through the {@link Well}s in that experiment, analyising them if they have 
 * the correct target and data.
 * <p>
 * The analysis can be edited to remove wells from consideration.
 * It can also be edited to change analysis parameters - all wells are
 * then rerun.
 * 
 */
public class MeltAnalysis extends BeanDefault implements Analysis {
	
	
	@Override
	public Prop<DateTime> creationTime()
	{
		return this.creationTime;
	}
	
	private final Prop<AnalysisState> stateMutable;
	private final Prop<AnalysisState> state;
	private final Prop<Double> progressMutable;
	private final Prop<Double> progress;
	private final Prop<CList<Problem>> problems;
    private final CList<Problem> problemsList;
	private final Prop<Experiment> experiment;
	private final Prop<Acquisitions> acquisitions;
	private final Prop<RunState> runState;
	private final Prop<Profile> profile;
	private final Prop<ImmutableIcon> illustration;
	private final Prop<HMeltAnalysisSettings> meltSettings;
	private final Prop<AnalysisSettings> settings;
	private final Prop<MeltAnalysisViewSettings> viewSettings;
	private final Prop<CList<MeltCall>> calls;
	private final Prop<Integer> wellCount;
	private final Prop<String> name;
	private final Prop<String> description;
	private final Prop<SampleData> samples;

	private final Prop<DateTime> creationTime = editable("creationTime", new DateTime());
	
	private final TaskExecutor taskExe;
	private final SynchronousTaskExecutor resizeExe;
	
	private SynchronousTaskExecutor targetUpdateExe;
	 
	/**
	 * {@link PathStep} to the list of melt calls in an analysis
	 */
	public static final PathStep<MeltAnalysis, CList<MeltCall>> toCalls =
			new PathStep<MeltAnalysis, CList<MeltCall>>(){

		@Override
		public Prop<CList<MeltCall>> transform(MeltAnalysis from) {
			return from.calls();
		}
		
	};

	/**
	 * {@link PathStep} to an experiment from an analysis
	 */
	public static final PathStep<MeltAnalysis, Experiment> toExperiment =
			new PathStep<MeltAnalysis, Experiment>(){

		@Override
		public Prop<Experiment> transform(MeltAnalysis from) {
			return from.experiment();
		}
		
	};
	
	public static final PathStep<MeltAnalysis, HMeltAnalysisSettings> toMeltSettings =
		new PathStep<MeltAnalysis, HMeltAnalysisSettings>(){

		@Override
		public Prop<HMeltAnalysisSettings> transform(MeltAnalysis from) {
			return from.meltSettings();
		}
		
	};
	
	public static final PathStep<MeltAnalysis, MeltAnalysisViewSettings> toViewSettings =
			new PathStep<MeltAnalysis, MeltAnalysisViewSettings>(){

		@Override
		public Prop<MeltAnalysisViewSettings> transform(MeltAnalysis from) {
			return from.viewSettings();
		}
		
	};
	
	/**
	 * Constructs a new analysis directly from an experiment,
	 * with default melt settings.
	 * 
	 * @param experiment
	 */
	public MeltAnalysis(Experiment experiment) {
		this(experiment, new HMeltAnalysisSettings());
	}

	/**
	 * Constructs a new analysis from an experiment and melt settings.
	 * 
	 */
	@Using({"experiment","meltSettings"})
	public MeltAnalysis(Experiment experiment, 
			HMeltAnalysisSettings meltSettings) 
	{
		// State starts as PROCESSING and only becomes a visible prop through the unmodifiable
		// view, so outside code can read it but only this class (or the package, via
		// stateMutable()) can set it.
		this.stateMutable = PropImmutable.editable(AnalysisState.class, "stateMutable", AnalysisState.PROCESSING);
		this.state = addProp(ViewProp.unmodifiableProp("state", stateMutable));
		// Both the editable prop and its view are tagged "Do not undo" so analysis state changes
		// are kept out of undo history.
		stateMutable.features().putMetadata("Do not undo");
		state.features().putMetadata("Do not undo");
		this.progressMutable = PropImmutable.editable("progressMutable", 0.0d);
		this.progress = addProp(ViewProp.unmodifiableProp("progress", progressMutable));  
		
		this.meltSettings = editable(HMeltAnalysisSettings.class, "meltSettings", meltSettings);

		// Exposes the same melt settings prop under the general AnalysisSettings type required by
		// the Analysis interface.
		this.settings = createSuper(AnalysisSettings.class,"settings", this.meltSettings);
		
		this.experiment = create(Experiment.class, "experiment", experiment);
		
		// Well count follows experiment -> run -> summary, so it changes when the run or its
		// device summary changes.
		this.wellCount = Props.from(Integer.class, experiment)
				.via(Experiment.toRun)
				.via(Run.toSummary)
				.to(DeviceSummary.toWellCount);
		
		this.name = Props.calculatedString("name", new Calculation<String>(){

			@Override
			public Set<? extends Changeable> getSources() {
				Set<Changeable> s = new HashSet<Changeable>();
				s.add(MeltAnalysis.this.meltSettings);
				return s;
			}

			@Override
			public String calculate() {
				HMeltAnalysisSettings meltSettings = MeltAnalysis.this.meltSettings.get();
				if(meltSettings != null && meltSettings.target().get() != null)
				{
					String name  = (String) meltSettings.target().get().name().get();
					return name + " Tm (M)";
				}
				else
					return "Manual Tm Calling";
			}
			
		});
		this.description = editable("description", "");

		this.samples = Props.from(SampleData.class, experiment)
				.to(Experiment.toSampleData);
		
	    Prop<CList<PCRTarget>> sampleTargets = Props.listFrom(PCRTarget.class, this)
	    		.via(toExperiment)
	    		.via(Experiment.toSampleData)
	    		.to(SampleData.toTargets);
	    
	    Prop<PCRTarget> meltAnalysisTargets = Props.editableFrom(PCRTarget.class, this)
	    		.via(toMeltSettings)
	    		.to(MeltAnalysisSettings.toTarget);
	  
	    //If PCRTargets in sample change/change in MeltAnalysis, updates sample target list
	    Task syncRfTargets = SampleDataDefault.targetUpdateTask(sampleTargets, meltAnalysisTargets, 0);
	    targetUpdateExe = new SynchronousTaskExecutor(syncRfTargets);
		
	    this.illustration = addProp(
	    		PathPropBuilder.from(ImmutableIcon.class, "illustration", this, ReadOnlyProcessor.get())
	    		.via(toMeltSettings)
	    		.to(Illustrated.toIllustration));
		
	    this.acquisitions = PathPropBuilder.from(Acquisitions.class, "acquisitions", experiment, ReadOnlyProcessor.get())
				.via(Experiment.toRun)
				.to(Run.toAcquisitions);
	    
	    this.runState = PathPropBuilder.from(RunState.class, "runState", experiment, ReadOnlyProcessor.get())
				.via(Experiment.toRun)
				.to(Run.toState);
	    
	    this.profile = PathPropBuilder.from(Profile.class, "profile", experiment, ReadOnlyProcessor.get())
	    		.to(Experiment.toProfile);
	    
		this.calls = createList(MeltCall.class, "calls");
		calls.features().putMetadata("Do not undo");

		//object used to control view
		this.viewSettings = editable(MeltAnalysisViewSettings.class, "viewSettings",
					new MeltAnalysisViewSettings());
		
        this.problemsList = new CListDefault<Problem>();
        problemsList.features().putMetadata("Do not undo");
		this.problems = createList(Problem.class, "problems", problemsList);
		problems.features().putMetadata("Do not undo");
		
		//rerun the analysis on new data from the melt experiment, or on changes
		//to the run state, profile, well count, settings or sample data
		Task task = BuildTask
				.on(acquisitions, runState, profile, wellCount, 
						this.meltSettings, samples)
				.withResponse(new CancellableResponse() {
            
			@Override
			public void respond(AtomicBoolean cancelled) {
				runAnalysis(cancelled);
			}
		});
		
		//DERIVED DATA - updates implicitly via meltSettings
		taskExe = new TaskExecutor(task);
		
		//resize the exclusion list when the plate size is changed
		Prop<AnalysisExclusionList> excluded=
				Props.from(AnalysisExclusionList.class,this)
				.via(MeltAnalysis.toMeltSettings)
				.to(MeltAnalysisSettings.toExclusions);

		// The exclusion list is resized from the experiment so its indices keep matching the
		// plate's well count.
		resizeExe=AnalysisExclusionList.makeResizeExecutor(excluded,
				ReferenceDefault.create(this.experiment));
	}
	
	/**
	 * Rebuilds calls and problems for the current settings. It sets WAITING_FOR_DATA until the run
	 * has finished, sets ERROR when there is no target, no dye, no data or acquisition trouble,
	 * and otherwise sets UP_TO_DATE or ERROR depending on the success flag.
	 */
	private void runAnalysis(AtomicBoolean cancelled) 
	{
		// Clears old problems first, so the early returns below show only their own problem.
		this.problemsList.clear();
		
		if(runState.get()!=RunState.AFTER_EXECUTION)
		{
			stateMutable().set(AnalysisState.WAITING_FOR_DATA);
			return;
		}

		PCRTarget target = meltSettings.get().target().get();
		
		if (target == null || target.dye().get() == null) {
			problems.get().add(new ProblemDefault("Please select a target", "Melt Analysis",
					ProblemSeverity.ERROR));
			stateMutable.set(AnalysisState.ERROR);
			return;
		}
		
		Dye dye = target.dye().get();
		
		progressMutable.set(0d);
		stateMutable().set(AnalysisState.PROCESSING);;
		boolean success = true;
		List<Problem> problemsToAdd = new ArrayList<Problem>();
		Acquisitions acq = acquisitions.get();
		Profile profile = this.profile.get();
		boolean setPoint=meltSettings.get().useSetpoint().get();
	
		// List of Wells in sample data
		List<Well> wells = new ArrayList<Well>(experiment()
				.get().sampleData().get().wells().get());

		AnalysisExclusionList excluded = meltSettings.get().exclusions().get();

		//allows thread to pause to prevent GUI freeze
		TaskThrottle throttle = new TaskThrottle();
		
		double minTemp=Double.POSITIVE_INFINITY;double maxTemp=Double.NEGATIVE_INFINITY;
		
		// Holds one entry per well index (null where a well is skipped or has no curve), so
		// positions line up with well index n in the call results.
		List<List<Vec>> trimmedCurves = new ArrayList<List<Vec>>(wellCount.get());

        boolean noData=true;
		try
		{
			// Loops over wellCount rather than wells.size(); this assumes the sample data holds at
			// least wellCount wells, or wells.get(n) throws.
			for(int n=0; n < wellCount.get(); n++) 
			{
				// Get the well
				Well well = wells.get(n);
	
				// The target assigned to this well
				TAControl dta = well.targets().get().get(target);
	
				// Only analyse those wells with targets assigned
				if (!success || dta == null || excluded.excluded(n)) {
					trimmedCurves.add(null);
					throttle.throttle();
					continue;
				}
				
				Set<Dye> dyeNames = well.dyeToAssignments().get().keySet();
	
				// Attempt to return the difftrunc curve for the well.
				try {
					List<Vec> meltCurve = AnalysisUtils.meltCurve(profile, acq, dye,dyeNames, n, setPoint);
					// Store null for the well if no curve is returned.
					if(!meltCurve.isEmpty())
					{
						trimmedCurves.add(meltCurve);
                        noData=false;
						// Curves are taken to be ordered by temperature, so the first and last
						// points give this well's range for the overall min and max.
						double lastTemp=meltCurve.get(meltCurve.size()-1).x();
						double firstTemp=meltCurve.get(0).x();
						if(firstTemp<minTemp)
							minTemp=firstTemp;
						if(lastTemp>maxTemp)
							maxTemp=lastTemp;
					}
					else
					{
						trimmedCurves.add(null);
					}
				} catch (NoSuchAcquisitionException e) {
					trimmedCurves.add(null);
					problemsToAdd.add(new ProblemDefault(e.getMessage(),
						"Melt Analysis", Problem.ProblemSeverity.ERROR));
					success = false;
				}
				
				//throttle this thread to allow GUI updates etc
				//otherwise it will hog the processor and freeze other calcs
				throttle.throttle();
			}
		} catch (NoSuchAcquisitionException e) {
			problemsToAdd.add(new ProblemDefault(
					"Acquisitions are not available for target - please check valid data is present, and dyes are calibrated", 
					"HRM Analysis", ProblemSeverity.ERROR));
			// Failures outside the per-well catch abandon the run and clear every call rather than
			// keeping partial results.
			this.problems.get().replace(problemsToAdd);
			this.stateMutable.set(AnalysisState.ERROR);
			calls.get().clear();
			return;
		} catch(IllegalArgumentException iae) {
			problemsToAdd.add(new ProblemDefault(iae.getMessage(), 
					"HRM Analysis", ProblemSeverity.ERROR));
			this.problems.get().replace(problemsToAdd);
			this.stateMutable.set(AnalysisState.ERROR);
			calls.get().clear();
			return;
		}
		
		if(noData) { //no wells have data for this target
			problemsToAdd.add(new ProblemDefault("No wells have melt data for selected target.", 
					"Melt Analysis", ProblemSeverity.ERROR));
			stateMutable.set(AnalysisState.ERROR);
			this.problems.get().replace(problemsToAdd);
			calls.get().clear();
			return;
		}
		
		//thresholds that cover none of the data (i.e. all off the current
		//plot) are moved to span 25%-75% of the data's temperature range
		//to help the auto-gen
		if(minTemp<maxTemp) {
			// Example: curves spanning 60 to 90 give range 30, so a threshold outside the data
			// moves to 67.5 through 82.5.
			double range=maxTemp-minTemp;
			double t2=0.75d*range;
			double t1=0.25d*range;
			
			//we put all the threshold changes inside an acquisition to prevent double
			//changes as dependants update
			Props.acquire();
			try {
				// The list is copied because setting x1 and x2 may fire changes that alter the
				// thresholds list during the loop.
				for(HThreshold h:new ArrayList<HThreshold>(meltSettings.get().thresholds().get())) {
					// Only thresholds lying wholly outside the data range are moved; any that
					// overlap it keep the user's placement.
					if((h.maxX().get()< minTemp) ||
							(h.minX().get() > maxTemp)) {
						h.x1().set(minTemp+t1);
						h.x2().set(minTemp+t2);
					}
				}
			} finally {
				Props.release();
			}
		}
		
		ListAnalysisResult<Object, MeltCall> results = meltSettings.get()
				.analyse(dye,trimmedCurves,new ListAnalysis.AnalysisProgressListener() {
					
			@Override
			public void progress(double prog) {
				progressMutable.set(prog);
			}
		},
		cancelled);
		
		success = success && results.isSuccessful();
		problemsToAdd.addAll(results.getProblems());

		//We should check peaks found match the peaks expected (if there are any
		//expected - i.e. if we have an authoritative list)
		int n=0;
		for(MeltCall call:results.getCalls()) {
			if(call!=null) { //may be null if no data present = no call made
				// The lookup here uses the dye in dyeToAssignments, while the loop above looked
				// the target up in targets().
				TAControl dta = 
						wells.get(n).dyeToAssignments().get().get(dye);
				
				if(dta!=null) {
					List<Double> pl=new LinkedList<Double>();
					for(MeltPeak peak:call.meltPeaks().get()) {
						if(peak!=null) { //null implies no peak for indiv curve
							pl.add(peak.getTemperature());
						}
					}
					// Compares the peak temperatures found against what this well's assignment
					// expects, reporting under the well's layout position name.
					List<Problem> problems=dta.peaksTest(pl,
							experiment.get().run().get().layout().get()
							.position(n,wells.size()).name());
					problemsToAdd.addAll(problems);
				}
			}
			n++;
		}
		
		// Calls, problems and state are published in one change batch so listeners see them as a
		// consistent set.
		Props.getPropSystem().getChangeSystem().acquire();
		try {
			// A cancelled run still posts its problems and state but leaves the previous calls in
			// place.
			if(!cancelled.get()) {
				this.calls.get().replace(results.getCalls());
			}
			this.problems.get().replace(problemsToAdd);
			this.stateMutable.set(success?AnalysisState.UP_TO_DATE:AnalysisState.ERROR);
		} finally {
			Props.getPropSystem().getChangeSystem().release();
		}
	}

	/**
	 * Get the viewsettings
	 * @return
	 */
	public Prop<MeltAnalysisViewSettings> viewSettings() {
		return viewSettings;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<AnalysisState> state() {
		return state;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<Double> progress() {
		return progress;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<CList<Problem>> problems() {
		return problems;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<ImmutableIcon> illustration() {
		return this.illustration;
	}
	
	public Prop<Experiment> experiment() {
		return experiment;
	}

	Prop<AnalysisState> stateMutable() {
		return stateMutable;
	}
	
	public Prop<CList<MeltCall>> calls() {
		return this.calls;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<String> name() {
		return this.name;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<String> description() {
		return description;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<AnalysisSettings> settings() {
		return settings;
	}
	
	public Prop<HMeltAnalysisSettings> meltSettings() {
		return meltSettings;
	}
	
	/**
	 * All three executors must be disposed so this analysis stops reacting to experiment and
	 * settings changes.
	 */
	@Override
	public void dispose() {
		this.taskExe.dispose();
		targetUpdateExe.dispose();
		this.resizeExe.dispose();
	}
	
}
