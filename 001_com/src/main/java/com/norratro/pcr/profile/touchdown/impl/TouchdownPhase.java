package com.norratro.pcr.profile.touchdown.impl;

import com.norratro.pcr.PCR;
import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.acquisition.AcquisitionMode;
import com.norratro.pcr.acquisition.impl.AcquisitionRequestDefault;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceRunSettingsUpdateResults;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.ThermalStage;
import com.norratro.pcr.profile.impl.CyclingPhase;
import com.norratro.pcr.profile.impl.CyclingPhaseAllAcquisitions;
import com.norratro.pcr.profile.impl.CyclingPhaseLike;
import com.norratro.pcr.profile.impl.Messages;
import com.norratro.pcr.profile.impl.ProfileUtils;
import com.norratro.pcr.profile.impl.StageDefault;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.comparison.ComparisonType;
import org.tornetro.comparison.Filters;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.name.PropName;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.ListCalculation;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.ListProp;
import org.tornetro.properties.values.Values;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.GeneralUtils;

public class TouchdownPhase extends BeanDefault implements Phase, CyclingPhaseLike {
	
	/**
	 * Path step to get from a TouchdownPhase to its cycle stage list
	 */
	public static final PathStep<TouchdownPhase, CList<ThermalStage>> toCycleThermalStages =
		new PathStep<TouchdownPhase, CList<ThermalStage>>() {
			@Override
			public Prop<CList<ThermalStage>> transform(TouchdownPhase source) {
				return source.cycleThermalStages();
			}
	};
	
	/**
	 * Path step to get from a TouchdownPhase to its acquisition stage
	 */
	public static final PathStep<TouchdownPhase, Integer> toAcquisitionStage = new PathStep<TouchdownPhase, Integer>() {
			@Override
			public Prop<Integer> transform(TouchdownPhase source) {
				return source.acquisitionStage();
			}
	};
	
	/**
	 * Path step to get from a TouchdownPhase to its touchdown stage
	 */
	public static final PathStep<TouchdownPhase, Integer> toTouchdownStage = new PathStep<TouchdownPhase, Integer>() {
			@Override
			public Prop<Integer> transform(TouchdownPhase source) {
				return source.touchdownStage();
			}
	};
	
	public static final PropName<String> NAME = PropName.create(String.class, "name");
	public static final PropName<Integer> CYCLE_COUNT = PropName.create(Integer.class,
		"cycleCount");
	public static final PropName<Integer> ACQUISITION_STAGE = PropName.create(Integer.class,
		"acquisitionStage");

	//Touchdown specific properties
	public static final PropName<Integer> TOUCHDOWN_STAGE = PropName.create(Integer.class,
		"touchdownStage");
	public static final PropName<Double> TOUCHDOWN_SIZE = PropName.create(Double.class,
		"touchdownSize");
	public static final PropName<Double> TOUCHDOWN_DELTA = PropName.create(Double.class,
		"touchdownDelta");
	
	/**
	 * Number of cycles
	 */
	private Prop<Integer> cycleCount = create("cycleCount", 45,
		Values.range(Filters.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 1),
			Filters.comparison(ComparisonType.LESS_THAN_OR_EQUAL, 200)));

	/**
	 * The stages which are cycled
	 */
	private ListProp<ThermalStage> cycleThermalStages = editableList(ThermalStage.class,
		"cycleThermalStages");
	
	/**
	 * Number of the stage where the acquisition occurs. 0-indexed. Normally this defaults to
	 * 0 - the first stage - but it can be varied.
	 */
	private Prop<Integer> acquisitionStage = create("acquisitionStage", 0,
		Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 0));
	/**
	 * Name of the phase (distinct from name of the cycle stages etc)
	 */
	private Prop<String> name = editable("name", Messages.getString("touchdown_phase"));
	
	//Touchdown specific properties
	private Prop<Double> touchdownSize = editable("touchdownSize", 5.00d);
	private Prop<Double> touchdownDelta = editable("touchdownDelta", 1.00d);
	// Number of the stage where the touchdown occurs. 0-indexed. Normally this defaults to
	// 0 - the first stage - but it can be varied.
	private Prop<Integer> touchdownStage = create("touchdownStage", 0,
			Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 0));
	
	/**
	 * A combined list of all the stages, expanded out for all cycles, with the touchdown
	 * offset applied to the touchdown stage.
	 */
	private CListCalculated<Stage> stageList = new CListCalculated<Stage>(new AllStagesCalculation());
	/**
	 * The list of all stages used
	 */
	private ListProp<Stage> stages = createList(Stage.class, "stages", stageList);
	
	/**
	 * Description of this phase
	 */
	ListCalculation<Changeable, String> descriptionCalc = new ListCalculation<Changeable, String>() {
		@Override
		public String calculate(List<? extends Changeable> sources) {
			String description = cycleCount().get() + Messages.getString("description_cycles_of");
			CList<ThermalStage> stages = cycleThermalStages().get();
			if (stages.isEmpty())
			{
				description += Messages.getString("description_no_stages");
			}
			else
			{
				boolean first = true;
				for (ThermalStage stage : stages)
				{
					if (!first)
					{
						description += Messages.getString("description_to");
					}
					description += GeneralUtils.twoDP(stage.temperature().get()) + Messages.getString("description_degrees_celsius");
					first = false;
				}
			}
			return description;
		}
	};

	/**
	 * Description of the phase based on its properties
	 */
	private Prop<String> description = listCalculated(String.class, "description",
		descriptionCalc, cycleCount, cycleThermalStages, touchdownSize, touchdownDelta, touchdownStage);
	
	public void updateOnLoad(Set<ProjectUpdateEffect> updates)
	{
		List<ThermalStage> updatedStages = new ArrayList<ThermalStage>();
		// Iterates over a copy so that replace() below cannot disturb the loop. All stages are
		// swapped in a single replace call.
		for (ThermalStage stage : new ArrayList<ThermalStage>(cycleThermalStages.get()))
		{
			updatedStages.add(PCR.updateThermalStage(stage, true, updates));
		}
		cycleThermalStages.get().replace(updatedStages);
	}
	
	/**
	 * Asserted locked state
	 */
	private final Prop<Boolean> locked = editable("locked", false);

	@Override
	public Prop<Boolean> locked() {
		return locked;
	}
	
	/*
	 * If acquisitionStage has the wrong value, bring it back into range
	 */
	private SynchronousTaskExecutor acquisitionStageExe; 
	
	/**
	 * If touchdownStage has the wrong value, bring it back into range
	 */
	private SynchronousTaskExecutor touchdownStageExe;
	
	public TouchdownPhase()
	{
		{
				//Validate stage number
				Task task = BuildTask.on(cycleThermalStages, acquisitionStage).withResponse(
							new CancellableResponse() {
		
						public void respond(AtomicBoolean cancel) {
							// Clamps acquisitionStage into 0..size-1, or to 0 when there are no
							// stages, whenever the stage list or the index changes. For example,
							// with 3 stages a value of 7 becomes 2. The executor must stay
							// referenced by a field to keep reacting.
							int stageNo = acquisitionStage.get();
							CList<ThermalStage> stages = cycleThermalStages.get();
							//Verify within range, if not move to 0 or the last stage
							if (stageNo < 0)
							{
								acquisitionStage.set(0);
							}
							else if (stages.isEmpty())
							{
								// With an empty stage list the only value allowed is 0. The check
								// avoids a redundant set, and with it a needless change event.
								if (stageNo != 0)
								{
									acquisitionStage.set(0);
								}
							}
							else if (stageNo >= stages.size())
							{
								acquisitionStage.set(stages.size() - 1);
							}
						}});
				acquisitionStageExe = new SynchronousTaskExecutor(task);
		}
		
		{
			//Validate stage number
			Task task = BuildTask.on(cycleThermalStages, touchdownStage).withResponse(
						new CancellableResponse() {
	
					public void respond(AtomicBoolean cancel) {
						// Same clamping rule as acquisitionStage, applied to touchdownStage.
						int stageNo = touchdownStage.get();
						CList<ThermalStage> stages = cycleThermalStages.get();
						//Verify within range, if not move to 0 or the last stage
						if (stageNo < 0)
						{
							touchdownStage.set(0);
						}
						else if (stages.isEmpty())
						{
							if (stageNo != 0)
							{
								touchdownStage.set(0);
							}
						}
						else if (stageNo >= stages.size())
						{
							touchdownStage.set(stages.size() - 1);
						}
					}});
			touchdownStageExe = new SynchronousTaskExecutor(task);
		}
	}

	/**
	 * Gets the acquisition stage Property
	 */
	public Prop<Integer> acquisitionStage() {
		return acquisitionStage;
	}
	
	/**
	 * Gets the touchdown stage Property
	 */
	public Prop<Integer> touchdownStage() {
		return touchdownStage;
	}
	
	/**
	 * Gets the touchdown size Property.
	 * @return touchdown size property
	 */
	public Prop<Double> touchdownSize() {
		return touchdownSize;
	}
	
	/**
	 * Gets the touchdown delta Property.
	 * @return touchdown delta property
	 */
	public Prop<Double> touchdownDelta() {
		return touchdownDelta;
	}

	public ListProp<ThermalStage> cycleThermalStages() {
		return cycleThermalStages;
	}
	
	public ListProp<Stage> stages() {
		return stages;
	}

	public Prop<String> name() {
		return name;
	}
	
	public Prop<String> description() {
		return description;
	}

	@Override
	public Prop<Integer> cycleCount() {
		return cycleCount;
	}

	public String toString() {
		return name().get();
	}
	
	/*
	 * This phase can be thought of as a simple cycling phase from a compatibility point of view
	 */
	@Override
	public void applySummary(DeviceSummary deviceSummary, DeviceRunSettings settings) {
		// Device summaries are applied exactly as for a plain cycling phase.
		ProfileUtils.applySummaryForCycling(this, deviceSummary, settings);
	}

	@Override
	public PhaseType phaseType()
	{
		// Reported as an ordinary cycling phase type.
		return PhaseType.CYCLE;
	}

	@Override
	public boolean assessesCompatibility() {
		return true;
	}

	/*
	 * Compatible with cycling phases and touchdown phases that have the same cycle count.
	 */
	@Override
	public List<Problem> assessCompatibility(Phase phase) {
		List<Problem> problems = new LinkedList<Problem>();
		
		//Incompatible with other phases
		if (!(phase instanceof CyclingPhase) &&
			!(phase instanceof CyclingPhaseAllAcquisitions) &&
			!(phase instanceof TouchdownPhase)) {
			
			
			problems.add(new ProblemDefault(Messages.getString("compatibility_incompatible_phase_class_message"),
							Messages.getString("cycling_phase"),
							Problem.ProblemSeverity.WARNING));
			return problems;
		}
		
		//Different cycling count
		if (!(phase.cycleCount().get().equals(cycleCount().get())))
		{
			problems.add(new ProblemDefault(
				Messages.getString("compatibility_different_cycle_count_message1")
					+ phase.cycleCount().get()
					+ Messages.getString("compatibility_different_cycle_count_message2")
					+ cycleCount().get(),
					Messages.getString("cycling_phase"),
					Problem.ProblemSeverity.WARNING));
		}
		return problems;
	}

	@Override
	public void adaptForRunSettingsUpdate(DeviceRunSettingsUpdateResults updateResults) {
		// Holds the props lock for the whole scan so the acquisition stage index and the stage
		// list are read and updated as one consistent step. The finally block releases the lock
		// even if an update throws.
		Props.acquire();
		try {
			int stage = 0;
			int acquisitionStage = acquisitionStage().get();
			for (ThermalStage thermalStage: cycleThermalStages.get())
			{
				if (stage == acquisitionStage)
				{
					//Update the acquisition stage
					double timeS = thermalStage.hold().get();
					double newTime = timeS - updateResults.getCyclingAcquisitionTimeDelta();
					// Hold time is floored at 0.01 s so a large acquisition time delta can never
					// leave a zero or negative hold. For example, a 5 s hold with a 6 s delta
					// becomes 0.01 s.
					if (newTime < 0.01)
					{
						newTime = 0.01d;
					}
					thermalStage.hold().set(newTime);
					System.out.println("Updated acquisition hold time from " + timeS + "s to " + newTime + "s to allow for cycling acquisition time delta " + updateResults.getCyclingAcquisitionTimeDelta() + "s.");
				}
				stage++;
			}
		}
		finally {
			Props.release();
		}
	}
	
	/**
	 * Provides a list of all stages expanded out for all cycles
	 */
	private class AllStagesCalculation implements Calculation<List<Stage>> {
		/**
		 * Source properties for this calculation
		 */
		private Set<Prop<?>> sourceProps;
		
		public AllStagesCalculation() {
			IdentityHashSet<Prop<?>> props = new IdentityHashSet<Prop<?>>();
			
			// Every property the expansion reads must be listed here. A property left out would
			// not trigger recalculation when it changes, leaving stages stale.
			props.add(cycleCount);
			props.add(cycleThermalStages);
			props.add(acquisitionStage);		
			props.add(touchdownDelta);
			props.add(touchdownStage);
			props.add(touchdownSize);
			
			// Returned directly from getSources, so it is wrapped to stop callers from altering
			// the dependency set.
			sourceProps = Collections.unmodifiableSet(props);
		}

		@Override
		public List<Stage> calculate() {
			//Get cycles
			int nCycles = cycleCount.get();
			// cycleCount is filtered to 1..200, but a negative value would still give an empty
			// list here rather than a loop error.
			if (nCycles < 0)
			{
				nCycles = 0;
			}
			
			//Request used for the acquisition stage
			AcquisitionRequestDefault acquiringRequest = new AcquisitionRequestDefault(AcquisitionMode.NONE, AcquisitionMode.SINGLE);
			//Request used for all other stages
			AcquisitionRequestDefault acquiringExternalRequest = new AcquisitionRequestDefault();
			
			//Base properties for marking
			final Map<String, String> baseMarkingVars = new HashMap<String, String>();
			baseMarkingVars.put("CYCLE_INDEX", "0");
			baseMarkingVars.put("CYCLE_STAGE_INDEX", "0");
			
			//Base properties for acquiring stages
			final Map<String, String> baseAcquiringVars = new HashMap<String, String>();
			baseAcquiringVars.put("CYCLING_ACQUISITION", "0");
			baseAcquiringVars.put("CYCLE_INDEX", "0");
			baseAcquiringVars.put("CYCLE_STAGE_INDEX", "0");
			
			List<Stage> allStages = new LinkedList<Stage>();
			for (int cycle = 0; cycle < nCycles; cycle++)
			{
				// CYCLING_ACQUISITION and CYCLE_INDEX are 1-based (cycle + 1) while
				// CYCLE_STAGE_INDEX is 0-based, so the third stage of the first cycle carries
				// CYCLE_INDEX "1" and CYCLE_STAGE_INDEX "2".
				baseAcquiringVars.put("CYCLING_ACQUISITION", Integer.toString(cycle + 1));
				baseAcquiringVars.put("CYCLE_INDEX", Integer.toString(cycle + 1));
				baseMarkingVars.put("CYCLE_INDEX", Integer.toString(cycle + 1));
				
				int cycleStage = 0;
				for (ThermalStage stage : cycleThermalStages)
				{
					baseAcquiringVars.put("CYCLE_STAGE_INDEX", Integer.toString(cycleStage));
					baseMarkingVars.put("CYCLE_STAGE_INDEX", Integer.toString(cycleStage));
					
					AcquisitionRequestDefault acquisitionMode;
					HashMap<String, String> stageVars;
					// Only the stage whose index equals acquisitionStage gets the single
					// acquisition request. If acquisitionStage is out of range, no stage in the
					// cycle acquires.
					if (cycleStage == acquisitionStage().get())
					{
						acquisitionMode = acquiringRequest;
						// The same map instance is passed to every acquiring stage and mutated on
						// later iterations, so each StageDefault sees whatever values the map
						// holds when it is read, unless StageDefault copies it. The cast holds
						// only because the map is created as a HashMap above.
						stageVars = (HashMap<String, String>)baseAcquiringVars;
					}
					else
					{
						acquisitionMode = acquiringExternalRequest;
						stageVars = (HashMap<String, String>)baseMarkingVars;
					}
					
					Stage currentStage = new StageDefault(
							stage, acquisitionMode, stageVars);

					//Touchdown stage: raise temperature by an offset that shrinks each cycle
					if (cycleStage == touchdownStage.get())
					{
						double temp = stage.temperature().get().doubleValue();
						double touchdownChangePC = Math.abs(touchdownDelta.get().doubleValue() * cycle);
						double newTouchdown = Math.abs(touchdownSize.get().doubleValue()) - touchdownChangePC;
						if (newTouchdown < 0.0) newTouchdown = 0.0;
		
						// Offset for 0-based cycle c is max(0, |touchdownSize| - |touchdownDelta *
						// c|). With the defaults 5.0 and 1.0, cycles 0..4 add 5, 4, 3, 2, 1
						// degrees and every later cycle adds 0. The abs calls mean a negative size
						// or delta still lowers the offset toward 0 rather than raising it.
						currentStage = new StageDefault(
								temp + newTouchdown, stage.rate().get(), stage.hold().get(), acquisitionMode, stageVars);
					}
					allStages.add(currentStage);
					
					cycleStage++;
				}
			}
			return allStages;
		}

		@Override
		public Set<Prop<?>> getSources() {
			return sourceProps;
		}
		
	}
}
