package com.norratro.pcr.analysis.hrm.impl;

import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSelection;
import com.norratro.pcr.analysis.AnalysisSelectionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.AnalysisState;
import com.norratro.pcr.analysis.AnalysisUtils;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.ResizesToWellCount;
import com.norratro.pcr.analysis.hrm.HRMCall;
import com.norratro.pcr.analysis.hrm.HRMGenotype;
import com.norratro.pcr.analysis.hrmauto.impl.ManualGenotypeOrigin;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.view.wells.TextIcon;
import com.norratro.pcr.wells.CqAndTmTAControl;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.SampleDataDefault;
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.Well;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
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
import org.tornetro.vector.Vec;
import org.tornetro.view.info.Illustrated;

/**
 * High resolution melt {@link Analysis}
 * 
 *
 */

public class HRMAnalysis extends BeanDefault implements Analysis
{
	private static final String HIGH_RES_MELT="High Res. Melt";
	
	// Mutable props
	private final Prop<AnalysisState> stateMutable;
	private final Prop<AnalysisState> state;
	private final Prop<Double> progressMutable;
	private final Prop<Double> progress;
	
	/* StartInclude High Resolution Melt Analysis properties{"class":"HRMAnalysis","methods":[{"signature":"creationTime()","doc":"Date and time of creation"},
	 * {"signature":"state()","doc":"Current state of the analysis (e.g. processing, up to date, ...)"},
	 *  {"signature":"progress()","doc":"Progress of the analysis (e.g. zero when starting a calculation, one when finished)"},
	 *  {"signature":"temperatureSpan()","doc":"Temperature range spanned by the melt data (if any)"},
	 *  {"signature":"problems()","doc":"List of problems associated with this analysis (e.g. poor quality baseline assignment)"},
	 *  {"signature":"illustration()","doc":"An icon which can be used to illustrate this analysis"},
	 *  {"signature":"experiment()","doc":"The experiment associated with this analysis. Provides access to run data, samples, etc. Cannot be changed."},
	 *  {"signature":"calls()","doc":"List of HRM genotype calls for this HRM analysis. Cannot be edited by the user."},
	 *  {"signature":"name()","doc":"Name of the analysis"},
	 *  {"signature":"description()","doc":"Description of the analysis (can be left empty; by default this is empty)"},
	 *  {"signature":"settings()","doc":"Settings for the analysis"},
	 *  {"signature":"hrmSettings()","doc":"HRM-specific settings"},
	 *  {"signature":"viewSettings()","doc":"Settings for viewing the results of the analysis; these do not change how calculations are carried out, only how they are displayed"}]}*/ 

	private final Prop<IntervalThreshold> temperatureSpanMutable;
	private final Prop<IntervalThreshold> temperatureSpan;
	private final Prop<CList<Problem>> problems;
	private final CList<Problem> problemsList;

	private final Prop<Experiment> experiment; 
	// Direct convenience prop (experiment().run().acquisitions())
	private final Prop<Acquisitions> acquisitions;
	private final Prop<RunState> runState;
	private final Prop<Profile> profile;

	private final Prop<ImmutableIcon> illustration;
	
	private final Prop<HRMAnalysisSettings> hrmSettings;
	
	private final Prop<AnalysisSettings> settings;
	private final Prop<HRMAnalysisViewSettings> viewSettings;
	private final Prop<CList<HRMCall>> calls;
	private final Prop<Integer> wellCount;
	private final Prop<String> name;
	private final Prop<String> description;
	private final Prop<DateTime> creationTime = editable("creationTime", new DateTime());
	
	// Sample data. Could be derived but more convenient to keep here.
	private final Prop<SampleData> samples;
	private final TaskExecutor taskExe;
	private final SynchronousTaskExecutor targetUpdateExe;
	private final SynchronousTaskExecutor referenceWellUpdateExe;
	private final SynchronousTaskExecutor resizeExe;
	private final SynchronousTaskExecutor manualGenotypeCountExe; 
	private final SynchronousTaskExecutor referenceWellsTaskExe;
	private final SynchronousTaskExecutor validGenotypesExe;

	
	/** {@link PathStep} specifying a sub-property from {@link HRMAnalysis} */
	public static final PathStep<HRMAnalysis, CList<HRMCall>> toCalls = 
			new PathStep<HRMAnalysis, CList<HRMCall>>() {
		
		public Prop<CList<HRMCall>> transform(HRMAnalysis context) 
		{
			return context.calls();
		}
	};
	
	/** {@link PathStep} specifying a sub-property from {@link HRMAnalysis} */
	public static final PathStep<HRMAnalysis, Experiment> toExperiment= 
			new PathStep<HRMAnalysis, Experiment>() {
		
		public Prop<Experiment> transform(HRMAnalysis context) 
		{
			return context.experiment();
		}
	};
	
	/** {@link PathStep} specifying a sub-property from {@link HRMAnalysis} */
	public static final PathStep<HRMAnalysis, HRMAnalysisSettings> toHRMSettings= 
			new PathStep<HRMAnalysis, HRMAnalysisSettings>() {
		
		public Prop<HRMAnalysisSettings> transform(HRMAnalysis context) 
		{
			return context.hrmSettings();
		}
	};
	
	/** {@link PathStep} specifying a sub-property from {@link HRMAnalysis} */
	public static final PathStep<HRMAnalysis, HRMAnalysisViewSettings> toViewSettings= 
			new PathStep<HRMAnalysis, HRMAnalysisViewSettings>() {
		
		public Prop<HRMAnalysisViewSettings> transform(HRMAnalysis context) 
		{
			return context.viewSettings();
		}
	};
	
	
	@Override
	public Prop<DateTime> creationTime() 
	{
		return creationTime;
	}
	/* EndInclude */
	
	/** Convenience constructor creating a new default HRMSetting  */
	public HRMAnalysis(Experiment experiment)
	{
		this(experiment, new HRMAnalysisSettings());
	}
	
	/** Construct for the given experiment and settings 
	 * 
	 * @param experiment Experiment the target will operate in
	 * @param hrmSettings Settings for HRM analysis
	 */
	@Using({"experiment", "hrmSettings"})
	public HRMAnalysis(Experiment experiment, HRMAnalysisSettings hrmSettings)
	{		
		// Traditional approach for mutable stuff
		stateMutable = PropImmutable.editable(AnalysisState.class, "stateMutable", AnalysisState.PROCESSING);
		// Outside code sees read-only views. Only this class sets state, progress and temperature
		// span.
		state = addProp( ViewProp.unmodifiableProp("state", stateMutable));

		// Transient
		stateMutable.features().putMetadata("Do not undo");
		state.features().putMetadata("Do not undo");
		
		// Progress is 0-1
		progressMutable = PropImmutable.editable("progressMutable", 0.0);
		progress = addProp( ViewProp.unmodifiableProp("progress", progressMutable));
		
		// The span starts as null until an analysis finds melt data.
		temperatureSpanMutable = Props.editable(IntervalThreshold.class, "temperatureSpanMutable", (Changeable)null);
		temperatureSpan = addProp( ViewProp.unmodifiableProp("temperatureSpan", temperatureSpanMutable));
		
		this.hrmSettings = editable(HRMAnalysisSettings.class, "hrmSettings", hrmSettings);
		settings = createSuper(AnalysisSettings.class, "settings", this.hrmSettings);
		
		// Keep these up to date from experiment
		this.experiment = create(Experiment.class, "experiment", experiment);


		wellCount = Props.from(Integer.class, experiment).
			via(Experiment.toRun).
			via(Run.toSummary).
			to(DeviceSummary.toWellCount);
		
		name =  Props.calculatedString("name", new Calculation<String>()  
			{
				@Override
				public Set<? extends Changeable> getSources() 
				{
					Set<Changeable> dependencies = new HashSet<>();
					// The name is recalculated whenever the settings change. Its form is the
					// target name plus " HRM (M)", or "Manual HRM" when no target is set.
					dependencies.add(hrmSettings); // Calculation contains HRMSettings
					return dependencies;
				}

				@Override
				public String calculate()
				{
 
					if (hrmSettings != null && hrmSettings.target().get() != null)
					{
						return hrmSettings.target().get().name().get() + " HRM (M)";
					}
					else
					{
						return "Manual HRM";
					}
				}
			});
		description = editable("description", "");
		
		samples = Props.from(SampleData.class, experiment).
				to(Experiment.toSampleData);
		
		Prop<CList<PCRTarget>>targets= Props.listFrom(PCRTarget.class, this).
									via(toExperiment).
									via(Experiment.toSampleData).
									to(SampleData.toTargets);
		Prop<PCRTarget> target = Props.editableFrom(PCRTarget.class, this).
									via(toHRMSettings).
									to(HRMAnalysisSettings.toTarget);
		
		targetUpdateExe = new SynchronousTaskExecutor(SampleDataDefault.targetUpdateTask(targets, target, 0));
		
		Prop<CList<Well>> wells = Props.listFrom(Well.class, this).
				via(toExperiment).
				via(Experiment.toSampleData).
				to(SampleData.toWells);
		Prop<Well> referenceWell = Props.editableFrom(Well.class, this).
									via(toHRMSettings).
									to(HRMAnalysisSettings.toReferenceWell);
		referenceWellUpdateExe = new SynchronousTaskExecutor(SampleDataDefault.wellFromListUpdateTask(wells, referenceWell));

		illustration = addProp( 
				PathPropBuilder.from(ImmutableIcon.class, "illustration", this, ReadOnlyProcessor.<ImmutableIcon>get()).
					via(toHRMSettings).
					to(Illustrated.toIllustration));
		
		acquisitions = PathPropBuilder.from(Acquisitions.class, "acquisitions", experiment, ReadOnlyProcessor.<Acquisitions>get()).
				via(Experiment.toRun).
				to(Run.toAcquisitions);
		
		runState = PathPropBuilder.from(RunState.class, "runState", experiment, ReadOnlyProcessor.<RunState>get()).
				via(Experiment.toRun).
				to(Run.toState);
		
		profile = PathPropBuilder.from(Profile.class, "profile", experiment, ReadOnlyProcessor.<Profile>get()).
				to(Experiment.toProfile);

		calls = createList(HRMCall.class, "calls");
		calls.features().putMetadata("Do not undo");
		
		viewSettings = editable(HRMAnalysisViewSettings.class, "viewSettings", new HRMAnalysisViewSettings());
		
		// Create a non-editable list for problems - changes should come from the Analysis, not the user
		problemsList = new CListDefault<Problem>();
		problemsList.features().putMetadata("Do not undo");
		problems = createList(Problem.class, "problems", problemsList);
		problems.features().putMetadata("Do not undo");
		
		// Carry out a new process if we get new acquisitions or a new profile
		Task analysisTask = BuildTask.on(acquisitions, runState, profile, wellCount, hrmSettings, samples).
				withResponse(new CancellableResponse()
					{

						@Override
						public void respond(AtomicBoolean cancelled) 
						{
							runAnalysis(cancelled);
						}

					});
		
		taskExe = new TaskExecutor(analysisTask);
		
		resizeExe = AnalysisExclusionList.makeResizeExecutor(
				Props.from(AnalysisExclusionList.class, this).
				via(toHRMSettings).
				to(HRMAnalysisSettings.toExclusions), 
				ReferenceDefault.create(this.experiment));
		
		Task manualCountTask = BuildTask.on(wellCount).withResponse(new CancellableResponse() 
		{

			@Override
			public void respond(AtomicBoolean cancelled)
			{
				Props.acquire();
				try
				{
					int count = wellCount.get();
					List<HRMGenotype> genotypes = new ArrayList<>(hrmSettings().get().manualGenotypesByWell().get());
					// The manual genotype and origin lists are kept at one entry per well. With 96
					// wells and 48 entries, 48 nulls are appended. With 48 wells and 96 entries,
					// the list is cut to the first 48. Padding uses null, meaning "no genotype",
					// and never new genotype objects.
					if (genotypes.size() != count)
					{
						if (genotypes.size() > count)
						{
							// Need to truncate the list
							genotypes = genotypes.subList(0, count);
						}
						else if (genotypes.size() < count)
						{
							// Need to add null entries - don't add new genotypes
							int toAdd = count - genotypes.size();
							for (int i = 0; i < toAdd; i++)
							{
								genotypes.add(null);
							}
						}
						// Update the genotypes
						hrmSettings().get().manualGenotypesByWell().get().replace(genotypes);
					}

					List<ManualGenotypeOrigin> originList = new ArrayList<>(hrmSettings().get().manualGenotypeOriginsByWell().get());
					if (originList.size() != count)
					{
						if (originList.size() > count)
						{
							// Need to truncate the list
							originList = originList.subList(0, count);
						}
						else if (originList.size() < count)
						{
							// Need to add null entries - don't add new origins
							int toAdd = count - originList.size();
							for (int i = 0; i < toAdd; i++)
							{
								originList.add(null);
							}
						}
						// Update the origins
						hrmSettings().get().manualGenotypeOriginsByWell().get().replace(originList);
					}
				}
				finally
				{
					Props.release();
				}
				
			}
			
		});
		manualGenotypeCountExe = new SynchronousTaskExecutor(manualCountTask);
		
		Prop<AnalysisSelectionList> referenceWells = Props.from(AnalysisSelectionList.class, this).
				via(toHRMSettings).
				to(HRMAnalysisSettings.toReferenceWells);
		Task referenceWellsTask = BuildTask.on(wells, wellCount, referenceWell, referenceWells).withResponse(new CancellableResponse() 
		{

			@Override
			public void respond(AtomicBoolean cancelled)
			{
				Props.acquire();
				try
				{
					// The reference selection list is resized to the well count before the old
					// reference well is looked up. This keeps the selection index in range.
					ResizesToWellCount resizable = referenceWells.get();
					Integer count = wellCount.get();
					if (resizable != null && count != null)
					{
						resizable.resizeToWellCount(count);
					}
					
					CList<AnalysisSelection> selections = referenceWells.get().selections().get();
					// The reference well prop is now deprecated. Use it to select a well in the list if it is set
					Well oldReferenceWell = referenceWell.get();
					if (oldReferenceWell != null)
					{
						
						// A single reference well from the older setting is carried over by
						// ticking its selection. The older setting is then cleared, so the
						// carry-over happens once.
						int oldIndex = wells.get().indexOf(oldReferenceWell);
						if (oldIndex >= 0)
						{
							Prop<Boolean> oldReferenceWellSelected = selections.get(oldIndex).selected();
							if (!oldReferenceWellSelected.get())
							{
								oldReferenceWellSelected.set(true);
							}
						}
						
						// Reset the reference well prop once the list has been updated
						referenceWell.set(null);
					}
					
				}
				finally
				{
					Props.release();
				}
				
			}
			
		});
		
		referenceWellsTaskExe = new SynchronousTaskExecutor(referenceWellsTask);
		
		// Add genotypes based on genotype controls, if any
		Task genotypesTask = BuildTask.on(hrmSettings(), experiment().get().sampleData()).withResponse(new CancellableResponse() 
		{

			@Override
			public void respond(AtomicBoolean cancelled)
			{
				Props.acquire();
				try
				{
					CList<HRMGenotype> genotypes =  hrmSettings().get().genotypes().get();
					CList<Well> wells = experiment().get().sampleData().get().wells().get();
					
					// Maps control name to the genotype used for it. Existing genotypes are
					// matched by name, so two controls with the same name share one genotype.
					Map<String, HRMGenotype> controlNameToAddedGenoypeMap = new TreeMap<>();
					
					Dye dye = null;
					if (target.get() != null)
					{
						dye = target.get().dye().get();
					}
					
					if (dye != null)
					{
						for (Well well : wells)
						{
							TAControl assignment = well.dyeToAssignments().get().get(target.get().dye().get());
							if (assignment != null)
							{
								if (assignment.genotypeControl().get())
								{
									boolean found = false;
									for (HRMGenotype genotype : genotypes)
									{
										if (genotype.name().get().equals(assignment.name().get()))
										{
											found = true;
											// Avoid replacing the genotype, and remember existing genotype
											controlNameToAddedGenoypeMap.put(assignment.name().get(), genotype);
											break;
										}
									}
									if (!found)
									{
										// There's no existing genotype with the given name - lets add one, with the 
										// name and color specified in the control
										HRMGenotype genotype = new HRMGenotypeDefault();
										genotype.name().set(assignment.name().get());
										if (assignment instanceof CqAndTmTAControl)
										{
											// A new genotype takes its colour from the background
											// of the control's text icon. This applies only for Cq
											// and Tm controls; others keep the default colour.
											genotype.color().set( ((TextIcon) ((CqAndTmTAControl) assignment).illustrationTI().get()).bg().get());
										}
										controlNameToAddedGenoypeMap.put(assignment.name().get(), genotype);
										genotypes.add(genotype);
									}
								}
							}
						}
					}
					
					// We will use genotypes as a way to check if a manual genotype is "valid" (i.e. in the list
					// of genotypes). We use a Set for efficiency of groups of checks.
					Set<HRMGenotype> validGenotypes = new HashSet<>(genotypes);
					
					boolean changed = false;
					// We may also need to update the mapping of wells to manual genotypes
					// Remove genotypes that no longer exist, and add genotypes for controls
					List<HRMGenotype> manualGenotypes = new ArrayList<>(hrmSettings().get().manualGenotypesByWell().get());
					List<ManualGenotypeOrigin> manualGenotypeOrigins = new ArrayList<>(hrmSettings().get().manualGenotypeOriginsByWell().get());
					// Index i is a well index. It indexes the wells list, the manual genotype list
					// and the origin list together.
					for (int i = 0; i < manualGenotypes.size(); i++)
					{
						HRMGenotype manualGenotype = manualGenotypes.get(i);
						if (manualGenotype != null && ! validGenotypes.contains(manualGenotype))
						{
							manualGenotypes.set(i, null);
							// TODO - probably need to tidy up manual genotype origins too if this happens
							changed = true;
						}
						// If needed, add details from genotype control
						if (dye != null)
						{
							TAControl assignment = wells.get(i).dyeToAssignments().get().get(target.get().dye().get());
							if (assignment != null)
							{
								if (assignment.genotypeControl().get())
								{
									HRMGenotype addedGenotype = controlNameToAddedGenoypeMap.get(assignment.name().get());
									
									// A genotype-control well always gets the genotype for its
									// control name. Its origin is marked FROM_GENOTYPE_CONTROL, so
									// it can be unlinked if the well stops being a control.
									if (!addedGenotype.equals(manualGenotypes.get(i)))
									{
										manualGenotypes.set(i, addedGenotype);
										// New genotype just added - set origin accordingly
										while (manualGenotypeOrigins.size() <= i)
										{
											manualGenotypeOrigins.add(null);
										}
										manualGenotypeOrigins.set(i, ManualGenotypeOrigin.FROM_GENOTYPE_CONTROL);
										changed = true;
									}
								}
								else if (i < manualGenotypeOrigins.size() && ManualGenotypeOrigin.FROM_GENOTYPE_CONTROL.equals(manualGenotypeOrigins.get(i))
										&& ! assignment.genotypeControl().get())
								{
									// This well is no longer a genotype control - we should not maintain any link based on that
									manualGenotypes.set(i, null);
									manualGenotypeOrigins.set(i, null);
									changed = true;
								}
							}
						}
					}
					// Both per-well lists are written back only when something changed. They are
					// replaced together.
					if (changed)
					{
						hrmSettings().get().manualGenotypesByWell().get().replace(manualGenotypes);
						hrmSettings().get().manualGenotypeOriginsByWell().get().replace(manualGenotypeOrigins);
					}
				}
				finally
				{
					Props.release();
				}
				
			}
			
		});
		validGenotypesExe = new SynchronousTaskExecutor(genotypesTask);
	}
	
	private void runAnalysis(AtomicBoolean cancelledIgnoringChunks)
	{
		// Problems from the previous run are cleared before any early return.
		problemsList.clear();
		
		// Nothing is calculated until the run has finished executing. The state then shows
		// WAITING_FOR_DATA rather than an error.
		if (runState.get() != RunState.AFTER_EXECUTION)
		{
			// Don't try to calculate using data that isn't yet available
			stateMutable().set(AnalysisState.WAITING_FOR_DATA);
			return;
		}

		boolean success = true;
		List<Problem> theProblems = new ArrayList<Problem>();
		
		// Get target to work with - if there isn't one, don't do any calculations
		PCRTarget target = hrmSettings.get().target().get();
		// A target without a dye counts as no target. Both give one ERROR problem and an empty
		// call list.
		if (target == null || target.dye().get() == null)
		{
			theProblems.add(new ProblemDefault("Please select a target", "Melt Analysis", ProblemSeverity.ERROR));
			problems.get().replace(theProblems);
			stateMutable.set(AnalysisState.ERROR);
			calls.get().clear();
			return;
		}
		
		Dye dye = target.dye().get();
		
		progressMutable.set(0.0);
		stateMutable().set(AnalysisState.PROCESSING);
		
		Acquisitions acquisitions = this.acquisitions.get();
		Profile profile = this.profile.get();
		boolean useSetpoint = hrmSettings.get().useSetpoint().get();
		

		// Copy the wells out of the experiment
		List<Well> wells = new ArrayList<>(experiment().get().sampleData().get().wells().get());
		
		AnalysisExclusionList exclusions = hrmSettings.get().exclusions().get();
		
		TaskThrottle throttle = new TaskThrottle();
		
		List<List<Vec>> allCurves = new ArrayList<List<Vec>>();
		
		double minTemp = Double.POSITIVE_INFINITY;
		double maxTemp = Double.NEGATIVE_INFINITY;
		
		// The well count is read once here so the loop bound cannot shift mid-run. The loop
		// assumes the copied wells list has at least this many entries.
		int wellCount = this.wellCount.get(); // In case of threading issues
		
		try
		{
			for (int well = 0; well < wellCount; well++)
			{
				Well currentWell = wells.get(well);
				TAControl targetAssignment = currentWell.targets().get().get(target);
				// Every well index gets exactly one entry in allCurves, null when skipped. This
				// keeps allCurves.get(i) aligned with well i and with selection i further down.
				// After the first failure (success false), all later wells are skipped with null
				// curves.
				if (!success || (targetAssignment == null) || exclusions.excluded(well))
				{
					// Skip wells after an error, wells without the target, and excluded wells
					allCurves.add(null);
					// The throttle is called on skipped wells too, so it runs once per well
					// whatever the outcome.
					throttle.throttle();
					continue;
				}

				Set<Dye> wellDyes = currentWell.dyeToAssignments().get().keySet();
				try
				{
					List<Vec> meltCurve = AnalysisUtils.meltCurve(profile, acquisitions, dye, wellDyes, well, useSetpoint);
					if (!meltCurve.isEmpty())
					{
						allCurves.add(meltCurve);
						
						// The first point is taken as the low end of the curve's temperature and
						// the last as the high end. minTemp and maxTemp track the widest range
						// over all curves.
						double first = meltCurve.get(0).x();
						double last = meltCurve.get(meltCurve.size()-1).x();
						if (first < minTemp)
						{
							minTemp = first;
						}
						if (last > maxTemp)
						{
							maxTemp = last;
						}
					}
					else
					{
						allCurves.add(null);
					}
				}
				catch (NoSuchAcquisitionException e)
				{
					allCurves.add(null);
					theProblems.add(new ProblemDefault(e.getMessage(), HIGH_RES_MELT, ProblemSeverity.ERROR));
					success = false;
				}
				catch (IllegalArgumentException e) 
				{
					allCurves.add(null);
					theProblems.add(new ProblemDefault(e.getMessage(), HIGH_RES_MELT, ProblemSeverity.ERROR));
					success = false;
				}
				
				throttle.throttle();
			}
		}
		catch (NoSuchAcquisitionException e)
		{
			// We couldn't get acquisitions at all
			theProblems.add(new ProblemDefault("Acquisitions are not available for target - please check valid data is present, and dyes are calibrated", "HRM Analysis", ProblemSeverity.ERROR));
			problems.get().replace(theProblems);
			stateMutable.set(AnalysisState.ERROR);
			calls.get().clear();
			return;
		}
		
		// Also send the temperature span over to the UI
		if (minTemp < maxTemp)
		{
			double span = maxTemp - minTemp;
			
			// The suggested widths come from the data span. A span of 40 gives a high width of 10
			// and a very high width of 5. A span of 80 gives 20, capped to 10, and a very high
			// width of 10, which is not capped.
			double suggestedHigh = span / 4;
			double suggestedVeryHigh = span / 8;
			
			if (suggestedHigh > 10)
			{
				suggestedHigh = 10;
			}
			
			temperatureSpanMutable.set(new IntervalThresholdImmutable("HRM Temperature Span", minTemp, maxTemp, 0));

			// The settings are expected to hold at least two temperature intervals. Index 0 is the
			// "high" interval near minTemp, and index 1 is the "very high" interval near maxTemp.
			IntervalThreshold highThreshold = hrmSettings.get().temperatureIntervals().get().get(0);
			IntervalThreshold veryHighThreshold = hrmSettings.get().temperatureIntervals().get().get(1);
			
			double currentHighMax = highThreshold.maxVal().get();
			double currentHighMin = highThreshold.minVal().get();
			
			// User-set intervals are kept unless they lie wholly outside the data range. With
			// minTemp 60 and span 40, a reset sets the high interval to 65..70.
			if (currentHighMax < minTemp || currentHighMin > maxTemp)
			{
				highThreshold.val1().set(minTemp + suggestedVeryHigh);
				highThreshold.val2().set(minTemp + suggestedHigh);
			}
			
			double currentVeryHighMax = veryHighThreshold.maxVal().get();
			double currentVeryHighMin = veryHighThreshold.minVal().get();
			
			if (currentVeryHighMax < minTemp || currentVeryHighMin > maxTemp)
			{
				// The same rule applies at the other end. With maxTemp 100 and span 40, the very
				// high interval becomes 90..95.
				veryHighThreshold.val1().set(maxTemp - suggestedHigh);
				veryHighThreshold.val2().set(maxTemp - suggestedVeryHigh);
			}
		}
		
		// Find a well that is valid to act as an automatic baseline, if there
		// is no user-specified baseline
		int automaticBaselineWellIndex = -1;
		// The automatic baseline is the first well that has the target and a non-empty curve. It
		// is used only if no selected baseline well has data.
		baselineSearch: for (int i = 0; i < wells.size(); i++)
		{
			Well well = wells.get(i);
			if (!well.targets().get().containsKey(target))
			{
				continue;
			}
			List<Vec> curve = allCurves.get(i);
			if (curve != null && ! curve.isEmpty())
			{
				automaticBaselineWellIndex = i;
				break baselineSearch;
			}
		}
		
		// If no well qualifies, the analysis stops here. Calls are cleared and the state is set to
		// ERROR.
		if (automaticBaselineWellIndex == -1)
		{
			// There are no wells with correct target and valid data - give an error
			theProblems.add(new ProblemDefault("No wells have melt data for selected target.", HIGH_RES_MELT, ProblemSeverity.ERROR));
			stateMutable.set(AnalysisState.ERROR);
			problems.get().replace(theProblems);
			calls.get().clear();
			return;
		}
		
		boolean selectedButNoData = false;
		
		AnalysisSelectionList baselineWellsList = hrmSettings.get().referenceWells().get();
		CList<AnalysisSelection> baselineWellSelections = baselineWellsList.selections().get();
		
		// Find relevant meltcurves
		List<Integer> baselineWellIndices = new ArrayList<Integer>(); 
		// Selection i refers to well i, and its curve is looked up in allCurves at the same index.
		// Selected wells with no curve are dropped but noted, so the warning can explain the
		// fallback.
		for (int i = 0; i < baselineWellSelections.size(); i++)
		{
			AnalysisSelection selection = baselineWellSelections.get(i);
			boolean includedInAnalysis = selection.selected().get();
			if (includedInAnalysis)
			{
				List<Vec> curve = allCurves.get(i);
				if (curve != null && ! curve.isEmpty())
				{
					baselineWellIndices.add(i);
				}
				else
				{
					selectedButNoData = true;
				}
			}
		}
		
		// Analysis always gets at least one baseline. The message numbers wells from 1, so index 0
		// is reported as well no. 1.
		if (baselineWellIndices.isEmpty())
		{
			// Warn if baselines needed, but could not use the ones selected
			baselineWellIndices.add(automaticBaselineWellIndex);
			if (selectedButNoData)
			{
				theProblems.add(new ProblemDefault("Baseline well(s) produced no data, using well no. " + (automaticBaselineWellIndex+1) + " instead.", HIGH_RES_MELT, ProblemSeverity.WARNING));
			}
			else
			{
				theProblems.add(new ProblemDefault("No baseline well selected, using well no. " + (automaticBaselineWellIndex+1) + " instead.", HIGH_RES_MELT, ProblemSeverity.WARNING));
			}
		}
		
		List<List<Vec>> baselines = new ArrayList<>();
		for (Integer wellIndex : baselineWellIndices)
		{
			baselines.add(allCurves.get(wellIndex));
		}
		
		// Progress from the settings' analysis goes straight to the progress prop, which runs from
		// 0 to 1.
		ListAnalysisResult result = hrmSettings.get().analyse(
				baselines,
				allCurves, 
				new ListAnalysis.AnalysisProgressListener()
				{

					@Override
					public void progress(double p)
					{
						progressMutable.set(p);
						
					}
					
				},
				cancelledIgnoringChunks);
		if (!result.isSuccessful())
		{
			success = false;
		}
		
		theProblems.addAll(result.getProblems());
		
		// Calls, problems and state change under one acquisition of the change system. Listeners
		// then see them updated together.
		Props.getPropSystem().getChangeSystem().acquire();
		try
		{
			// On cancellation the previous calls stay in place, but problems and state are still
			// written.
			if (! cancelledIgnoringChunks.get())
			{
				calls.get().replace(result.getCalls());
			}
			problems.get().replace(theProblems);
			stateMutable.set(success ? AnalysisState.UP_TO_DATE : AnalysisState.ERROR);
		}
		finally
		{	
			Props.getPropSystem().getChangeSystem().release();
		}
	}

	/* StartInclude High Resolution Melt Analysis properties */
	
	/** Settings for viewing the results of the analysis; these do not 
	 * change how calculations are carried out, only how they are displayed */
	public Prop<HRMAnalysisViewSettings> viewSettings() 
	{
		return viewSettings;
	}
	
	/** See {@link Analysis#state()}  */
	@Override
	public Prop<AnalysisState> state()
	{
		return state;
	}

	/** See {@link Analysis#progress()}  */
	@Override
	public Prop<Double> progress()
	{
		return progress;
	}

	/** Temperature range spanned by the melt data, if any */
	public Prop<IntervalThreshold> temperatureSpan()
	{
		return temperatureSpan;
	}

	/** See {@link Analysis#problems()}  */
	@Override
	public Prop<CList<Problem>> problems()
	{
		return problems;
	}

	/** See {@link Analysis#name()} */
	@Override
	public Prop<String> name()
	{
		return name;
	}

	/** See {@link Analysis#description()} */
	@Override
	public Prop<String> description() 
	{
		return description;
	}

	/** See {@link Analysis#illustration()} */
	@Override
	public Prop<ImmutableIcon> illustration() 
	{
		return illustration;
	}

	/** The {@link Experiment} associated with this {@link HRMAnalysis}. 
	 * The content and state is available from within the {@link Experiment}.
	 * For example, using {@link Experiment#run()} allows access to the
	 * {@link Run} created from the {@link Experiment}.
	 */
	public Prop<Experiment> experiment()
	{
		return experiment;
	}
	
	Prop<AnalysisState> stateMutable()
	{
		return stateMutable;
	}

	/** List of HRM genotype calls for this analysis */
	public Prop<CList<HRMCall>> calls()
	{
		return calls;
	}

	/** See {@link Analysis#settings()} */
	@Override
	public Prop<AnalysisSettings> settings() 
	{
		return settings;
	}

	/** HRM-specific settings */
	public Prop<HRMAnalysisSettings> hrmSettings() 
	{
		return hrmSettings;
	}

	/** Stops the analysis task from rescheduling itself.
	 * If a task is actively processing, then it may not be
	 * stopped.
	 */
	public void dispose()
	{
		// Every executor is disposed, so none of the tasks keeps reacting to changes.
		taskExe.dispose();
		targetUpdateExe.dispose();
		referenceWellUpdateExe.dispose();
		resizeExe.dispose();
		manualGenotypeCountExe.dispose();
		referenceWellsTaskExe.dispose();
		validGenotypesExe.dispose();
	}
	
	/* EndInclude */
	
}
