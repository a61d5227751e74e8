/*
 * Models a cycling phase in which every generated stage carries the same acquisition request, with
 * one stage per cycle also given acquisition variables. A cycle count and a list of thermal stages
 * are expanded by AllStagesCalculation into a flat stage list exposed through stages. A
 * description is calculated from the count and the stage temperatures, and a bounds task built in
 * the constructor keeps acquisitionStage within the thermal stage list. The phase checks
 * compatibility against the same three cycling-type phases, leaves hold times unchanged on
 * run-setting updates, and refreshes its thermal stages on project load. It also holds a
 * useFullHoldAcquisitions flag, exposed through its getter.
 */
package com.norratro.pcr.profile.impl;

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
import com.norratro.pcr.profile.touchdown.impl.TouchdownPhase;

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
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.GeneralUtils;

/**
 * Field initialisers run in declaration order: stageList and description read cycleCount,
 * cycleThermalStages and acquisitionStage while being built, so those must stay declared above
 * them.
 */
public class CyclingPhaseAllAcquisitions extends BeanDefault implements Phase, CyclingPhaseLike{
	// IDs for properties
    public static final PropName<String> NAME = PropName.create(String.class, "name");
    public static final PropName<Integer> CYCLE_COUNT = PropName.create(Integer.class, "cycleCount");
    public static final PropName<Integer> ACQUISITION_STAGE = PropName.create(Integer.class, "acquisitionStage");

    /**
     * Defaults to 45 cycles. Unlike CyclingPhase, the upper bound is always 200, with no widened
     * limit.
     */
    private Prop<Integer> cycleCount = create("cycleCount", 45, Values.range(Filters.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 1),
            Filters.comparison(ComparisonType.LESS_THAN_OR_EQUAL, 200)));
    /**
     * Thermal stages for cycle
     */
    private ListProp<ThermalStage> cycleThermalStages = editableList(ThermalStage.class, "cycleThermalStages");
    /**
     * Which stage (within cycle) is to be acquired at
     */
    private Prop<Integer> acquisitionStage = create("acquisitionStage", 0, Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 0));
    /**
     * SynchronousTaskExecutor for enforcing bounds of acquisitionStage
     */
    private SynchronousTaskExecutor acquisitionStageExe;
    /**
     * List of all stages in cycle
     */
    private CListCalculated<Stage> stageList = new CListCalculated<Stage>(new AllStagesCalculation());
    /**
     * List of all stages in cycle, including any acquisition stage
     */
    private ListProp<Stage> stages = createList(Stage.class, "stages", stageList);
    /**
     * Name of cycling phase; may be editable
     */
    private Prop<String> name = editable("name", Messages.getString("cycling_phase_all_acqs")); //$NON-NLS-1$
    
    /**
     * Whether to use full hold acquisitions
     */
    private Prop<Boolean> useFullHoldAcquisitions = create("useFullHoldAcquisitions", false);
    
    /**
     * Calculation for description of cycling phase
     */
    ListCalculation<Changeable, String> descriptionCalc = new ListCalculation<Changeable, String>()
    {
        // Produces the same text as CyclingPhase but never adds a disable suffix, because this
        // phase has no disable flag. For 30 cycles over stages at 95 and 60, the result is the
        // count, the cycles-of text, then each twoDP temperature with the degrees text, joined by
        // the 'to' text.
        @Override
        public String calculate(List<? extends Changeable> sources)
        {
            // start with string listing cycle count and cycle thermal stages
            // End result is something like
            // "30 cycles of 55.0 to 95.0 degrees Celsius"
            // or "30 cycles of no stages"
            String description = cycleCount().get() + Messages.getString("description_cycles_of"); //$NON-NLS-1$
            CList<ThermalStage> thermalStages = cycleThermalStages().get();
            if (thermalStages.isEmpty())
            {
                description += Messages.getString("description_no_stages"); //$NON-NLS-1$
            }
            else
            {
                // first suppresses the separator before the first temperature, so n stages get n-1
                // separators.
                boolean first = true;
                for (ThermalStage stage : thermalStages)
                {
                    if (!first)
                    {
                        description += Messages.getString("description_to"); //$NON-NLS-1$
                    }
                    description += GeneralUtils.twoDP(stage.temperature().get()) + Messages.getString("description_degrees_celsius"); //$NON-NLS-1$
                    first = false;
                }
            }
            return description;
        }
    };
    /**
     * Calculated description of cycling phase
     */
    private Prop<String> description = listCalculated(String.class, "description", descriptionCalc, cycleCount, cycleThermalStages);
    /**
     * Whether the phase is locked
     */
    private final Prop<Boolean> locked = editable("locked", false);
	
    /**
     * Builds a task on cycleThermalStages and acquisitionStage whose response clamps
     * acquisitionStage into range, and keeps it in a SynchronousTaskExecutor.
     */
    public CyclingPhaseAllAcquisitions(){
    	// Ensure acquisitionStage is in bounds
        Task boundsTask = BuildTask.on(cycleThermalStages, acquisitionStage).withResponse(new CancellableResponse()
        {
            @Override
            public void respond(AtomicBoolean cancelled)
            {
                // Example: with two thermal stages and acquisitionStage 4, the last branch sets it
                // to 1. With no stages, any non-zero value is reset to 0. In-range values are left
                // as they are.
                int stage = acquisitionStage.get();
                CList<ThermalStage> stages = cycleThermalStages.get();
                if (stage < 0)
                {
                    // Acquisition stage should never be below 0
                    acquisitionStage.set(0);
                }
                else if (stages.isEmpty())
                {
                    // Empty cycle can be only 0
                    if (stage != 0)
                    {
                        acquisitionStage.set(0);
                    }
                }
                else
                {
                    if (stage >= stages.size())
                    {
                        // Acquisition stage can't be greater than number
                        // of stages
                        // (remember stages are indexed from 0)
                        acquisitionStage.set(stages.size()-1);
                    }
                }
            }
        });
        acquisitionStageExe = new SynchronousTaskExecutor(boundsTask);
    }
    
    @Override
    public Prop<Boolean> locked()
    {
        return locked;
    }

    @Override
    public Prop<Integer> acquisitionStage()
    {
        return acquisitionStage;
    }

    @Override
    public ListProp<ThermalStage> cycleThermalStages()
    {
        return cycleThermalStages;
    }

    @Override
    public ListProp<Stage> stages()
    {
        return stages;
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
    public Prop<Integer> cycleCount()
    {
        return cycleCount;
    }
    
    @Override
    public String toString()
    {
        return name().get();
    }

    @Override
    public void applySummary(DeviceSummary summary, DeviceRunSettings runSettings)
    {
        ProfileUtils.applySummaryForCycling(this, summary, runSettings);
    }

    @Override
    public PhaseType phaseType()
    {
        return PhaseType.CYCLE;
    }

    /**
     * Class implementing calculation to determine all stages in the phase
     *
     */
    private class AllStagesCalculation implements Calculation<List<Stage>>{
    	/**
         * Props we depend on
         */
        private Set<Prop<?>> sourceProps;

        /**
         * Create with dependencies
         */
        public AllStagesCalculation(){
        	// Only three sources are listed, because this phase has no disable flag that could
        	// change the result.
        	IdentityHashSet<Prop<?>> dependencies = new IdentityHashSet<Prop<?>>();
            dependencies.add(cycleCount);
            dependencies.add(cycleThermalStages);
            dependencies.add(acquisitionStage);
            sourceProps = Collections.unmodifiableSet(dependencies);
        }
        
        @Override
        public List<Stage> calculate()
        {
            //How many cycles to do
            int cycling = cycleCount.get();
            // A negative count becomes zero and gives an empty stage list. The prop's own range
            // already requires at least 1.
            if (cycling < 0)
            {
                cycling = 0;
            }
            //The acquisition request -- always the same. They differ by the variable assignments
            AcquisitionRequestDefault acquisitionRequestAtStage = new AcquisitionRequestDefault(AcquisitionMode.CONTINUOUS, AcquisitionMode.SINGLE);
            //Create basic variables 
            Map<String, String> baseValues = new HashMap<String, String>();
            // baseValues holds a 1-based CYCLE_INDEX and a 0-based CYCLE_STAGE_INDEX. valuesAcq
            // also holds CYCLING_ACQUISITION, which is set to the same 1-based cycle number.
            baseValues.put("CYCLE_INDEX", "0");
            baseValues.put("CYCLE_STAGE_INDEX", "0");
            //Create variables for Acquisitions
            Map<String, String> valuesAcq = new HashMap<String, String>();
            valuesAcq.put("CYCLING_ACQUISITION", "0");
            valuesAcq.put("CYCLE_INDEX", "0");
            valuesAcq.put("CYCLE_STAGE_INDEX", "0");
            //All stages for all cycles
            List<Stage> stageList = new LinkedList<Stage>();
            // Example: cycleCount 2, three stages and acquisitionStage 0 give six stages, all with
            // the CONTINUOUS/SINGLE request. The first stage of each cycle gets valuesAcq, with
            // CYCLING_ACQUISITION 1 and then 2. The other four get baseValues, with
            // CYCLE_STAGE_INDEX 1 or 2.
            for (int i = 0; i < cycling; i++)
            {
                //createValues
                valuesAcq.put("CYCLING_ACQUISITION", Integer.toString(i + 1));
                valuesAcq.put("CYCLE_INDEX", Integer.toString(i + 1));
                baseValues.put("CYCLE_INDEX", Integer.toString(i + 1));
                
                // Reset for each cycle so that it counts the position within the cycle, matching
                // acquisitionStage's numbering.
                int stgIndex = 0;
                // For each cycle include all stages
                for (ThermalStage stage : cycleThermalStages){
                    //add the stage index in the assigned variables
                    valuesAcq.put("CYCLE_STAGE_INDEX", Integer.toString(stgIndex));
                    baseValues.put("CYCLE_STAGE_INDEX", Integer.toString(stgIndex));
                    AcquisitionRequestDefault acqRequest;
                    HashMap<String, String> varVals;
                    
                    // The stage at the acquisition point gets the acquisition variables
                    if (stgIndex == acquisitionStage().get())
                    {
                        acqRequest = acquisitionRequestAtStage;
                        // The casts hold because each map was created as a HashMap.
                        varVals = (HashMap<String, String>) valuesAcq;
                    }
                    else
                    {
                        acqRequest = acquisitionRequestAtStage;
                        varVals = (HashMap<String, String>) baseValues;
                    }

                    // Each stage is built from its thermal stage, the shared request and the map
                    // chosen above, and appended in cycle-major order.
                    StageDefault sd = new StageDefault(stage,acqRequest,varVals);
                    stageList.add(sd);
                    stgIndex++;
                }
            }
            // A new LinkedList is built on every calculation.
            return stageList;
        }

        @Override
        public Set<Prop<?>> getSources()
        {
            return sourceProps;
        }
    }

    // Property steps
    public static final PathStep<CyclingPhaseAllAcquisitions, CList<ThermalStage>> toCycleThermalStages =
            new PathStep<CyclingPhaseAllAcquisitions, CList<ThermalStage>>()
            {
                @Override
                public Prop<CList<ThermalStage>> transform(CyclingPhaseAllAcquisitions input)
                {
                    return input.cycleThermalStages();
                }
            };

    public static final PathStep<CyclingPhaseAllAcquisitions, Integer> toAcquisitionStage =
    		new PathStep<CyclingPhaseAllAcquisitions, Integer>()
            {
                @Override
                public Prop<Integer> transform(CyclingPhaseAllAcquisitions input)
                {
                    return input.acquisitionStage();
                }
            };

	@Override
	public boolean assessesCompatibility() {
		return true;
	}

	@Override
	public List<Problem> assessCompatibility(Phase other) {
		List<Problem> incompat = new LinkedList<Problem>();
        if (other instanceof CyclingPhase || other instanceof CyclingPhaseAllAcquisitions || other instanceof TouchdownPhase)
        {
            if (!other.cycleCount().get().equals(cycleCount().get()))
            {
                incompat.add(new ProblemDefault(Messages.getString("compatibility_different_cycle_count_message1") //$NON-NLS-1$
                        + other.cycleCount().get() + Messages.getString("compatibility_different_cycle_count_message2") //$NON-NLS-1$
                        + cycleCount().get(), Messages.getString("cycling_phase"), Problem.ProblemSeverity.WARNING)); //$NON-NLS-1$
            }
        }
        else
        {
            incompat.add(new ProblemDefault(Messages.getString("compatibility_incompatible_phase_class_message"), Messages.getString("cycling_phase"), Problem.ProblemSeverity.WARNING)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return incompat;
	}

	/**
	 * Hold times are left unchanged here, whereas CyclingPhase shortens the acquisition stage's
	 * hold by the cycling acquisition time delta.
	 */
	@Override
	public void adaptForRunSettingsUpdate(DeviceRunSettingsUpdateResults results)
    {
		// Nothing to do
    }

	@Override
	public void updateOnLoad(Set<ProjectUpdateEffect> updateEffects)
    {
        List<ThermalStage> replacementStages = new ArrayList<ThermalStage>();
        // Walks a copy of the list so that the replace below does not change the list being
        // iterated. One updated stage is collected for each original, keeping the order and
        // therefore the meaning of acquisitionStage.
        for (ThermalStage original : new ArrayList<ThermalStage>(cycleThermalStages.get()))
        {
            replacementStages.add(PCR.updateThermalStage(original, true, updateEffects));
        }
        cycleThermalStages.get().replace(replacementStages);
    }

	/**
	 * Exposes the full-hold acquisition flag, which is created with a default of false.
	 */
	public Prop<Boolean> useFullHoldAcquisitions() {
		return useFullHoldAcquisitions;
	}

}
