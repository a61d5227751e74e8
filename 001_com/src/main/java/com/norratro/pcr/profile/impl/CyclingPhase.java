/*
 * Models a repeated cycling phase of a thermal profile: a cycle count and an editable list of
 * thermal stages, one of which is marked for acquisition. AllStagesCalculation expands these into
 * a flat list, one stage per thermal stage per cycle, each with an acquisition request and a map
 * of cycle variables, exposed through the stages property. A description is calculated from the
 * count, the stage temperatures and the disable flag. A bounds task built in the constructor keeps
 * acquisitionStage within the thermal stage list. The phase also checks compatibility with other
 * cycling-type phases, shortens the acquisition hold time after run-setting updates, and refreshes
 * its thermal stages when a project loads.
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
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.GeneralUtils;

/**
 * Field initialisers run in declaration order, and stageList and description read cycleCount,
 * cycleThermalStages, acquisitionStage and disableAcquisitions while being built. Those fields
 * must therefore stay declared above them, or they would still be null at that point.
 */
public class CyclingPhase extends BeanDefault implements Phase, CyclingPhaseLike
{
    // IDs for properties
    public static final PropName<String> NAME = PropName.create(String.class, "name");
    /**
     * Property ids whose names match the strings passed to create for the cycleCount and
     * acquisitionStage props below.
     */
    public static final PropName<Integer> CYCLE_COUNT = PropName.create(Integer.class, "cycleCount");
    public static final PropName<Integer> ACQUISITION_STAGE = PropName.create(Integer.class, "acquisitionStage");

    /**
     * Defaults to 45 cycles. The allowed range is 1 to 200, or 1 to 20000 when
     * PCR.godModeEnabled() is true at the moment this phase is constructed.
     */
    private Prop<Integer> cycleCount = create("cycleCount", 45, Values.range(Filters.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 1),
            Filters.comparison(ComparisonType.LESS_THAN_OR_EQUAL, PCR.godModeEnabled() ? 20000 : 200)));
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
     * Whether acquisitions should be disabled for all stages in this cycling phase
     */
    private final Prop<Boolean> disableAcquisitions = editable("disableAcquisitions", false);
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
    private Prop<String> name = editable("name", Messages.getString("cycling_phase")); //$NON-NLS-1$
    /**
     * Calculation for description of cycling phase
     */
    ListCalculation<Changeable, String> descriptionCalc = new ListCalculation<Changeable, String>()
    {
        // The text is built by appending localised fragments: the cycle count, the cycles-of text,
        // then each stage temperature formatted by GeneralUtils.twoDP with the degrees text. For
        // stages at 95 and 60, the result is the count, the cycles-of text, the 95 temperature,
        // the 'to' text, then the 60 temperature.
        @Override
        public String calculate(List<? extends Changeable> sources)
        {
            // start with string listing cycle count and cycle thermal stages
            // End result is something like
            // "30 cycles of 55.0 to 95.0 degrees Celsius"
            // or "30 cycles of no stages"
            String description = cycleCount().get() + Messages.getString("description_cycles_of"); //$NON-NLS-1$
            CList<ThermalStage> thermalStages = cycleThermalStages().get();
            // An empty list gives only the no-stages text, and the disable suffix is then never
            // added.
            if (thermalStages.isEmpty())
            {
                description += Messages.getString("description_no_stages"); //$NON-NLS-1$
            }
            else
            {
                // first suppresses the separator before the first temperature, so two stages get
                // one 'to' and three stages get two.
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
                // The suffix needs both the phase flag and the global setting, the same test
                // AllStagesCalculation uses to drop acquisitions.
                if (disableAcquisitions.get() && PCR.settings().canDisableCyclingAcquisitions())
                {
                    description += Messages.getString("disable_acquisitions"); //$NON-NLS-1$
                }
            }
            return description;
        }
    };
    /**
     * Calculated description of cycling phase
     */
    private Prop<String> description = listCalculated(String.class, "description", descriptionCalc, cycleCount, cycleThermalStages, disableAcquisitions);
    /**
     * Whether the phase is locked
     */
    private final Prop<Boolean> locked = editable("locked", false);

    /**
     * Builds a task on cycleThermalStages and acquisitionStage whose response clamps
     * acquisitionStage into range, and hands it to a SynchronousTaskExecutor held in
     * acquisitionStageExe.
     */
    public CyclingPhase()
    {
        // Ensure acquisitionStage is in bounds
        Task boundsTask = BuildTask.on(cycleThermalStages, acquisitionStage).withResponse(new CancellableResponse()
        {
            @Override
            public void respond(AtomicBoolean cancelled)
            {
                // Example: with three thermal stages and acquisitionStage 5, the last branch sets
                // it to 2. With no stages and acquisitionStage 3, it is reset to 0. A value
                // already in range is left untouched, so the response makes no further change.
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

    /**
     * Only this class exposes the disable flag. Both the description and the stage calculation
     * read it, but it takes effect only when PCR.settings() allows cycling acquisitions to be
     * disabled.
     */
    public Prop<Boolean> disableAcquisitions()
    {
        return disableAcquisitions;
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

    /**
     * Returns the editable name, so display follows any rename.
     */
    @Override
    public String toString()
    {
        return name().get();
    }

    /**
     * Delegates to ProfileUtils.applySummaryForCycling, the same call CyclingPhaseAllAcquisitions
     * makes.
     */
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
    private class AllStagesCalculation implements Calculation<List<Stage>>
    {
        /**
         * Props we depend on
         */
        private Set<Prop<?>> sourceProps;

        /**
         * Create with dependencies
         */
        public AllStagesCalculation()
        {
            // An identity set matches props by reference rather than by equals. The unmodifiable
            // view stops callers of getSources from changing the dependency set.
            IdentityHashSet<Prop<?>> dependencies = new IdentityHashSet<Prop<?>>();
            dependencies.add(cycleCount);
            dependencies.add(cycleThermalStages);
            dependencies.add(acquisitionStage);
            dependencies.add(disableAcquisitions);
            sourceProps = Collections.unmodifiableSet(dependencies);
        }

        @Override
        public List<Stage> calculate()
        {
            // A negative count is treated as zero, which gives an empty stage list. The prop's own
            // range already requires at least 1.
            int cycling = cycleCount.get();
            if (cycling < 0)
            {
                cycling = 0;
            }
            // When this is true, every generated stage gets noAcquisitionRequest and the empty
            // valuesHold map, whatever acquisitionStage says.
            boolean disable = disableAcquisitions.get() && PCR.settings().canDisableCyclingAcquisitions();
            // The two request objects are created once per calculation and shared by all stages
            // built in it. The acquisition one is constructed with AcquisitionMode.NONE and
            // AcquisitionMode.SINGLE.
            AcquisitionRequestDefault acquisitionRequestAtStage = new AcquisitionRequestDefault(AcquisitionMode.NONE, AcquisitionMode.SINGLE);
            AcquisitionRequestDefault noAcquisitionRequest = new AcquisitionRequestDefault();
            //Create basic variables 
            Map<String, String> baseValues = new HashMap<String, String>();
            // baseValues carries a 1-based CYCLE_INDEX and a 0-based CYCLE_STAGE_INDEX. valuesAcq
            // also carries CYCLING_ACQUISITION, which is set to the same 1-based cycle number as
            // CYCLE_INDEX.
            baseValues.put("CYCLE_INDEX", "0");
            baseValues.put("CYCLE_STAGE_INDEX", "0");
            
            Map<String, String> valuesHold = new HashMap<String, String>();
           
            Map<String, String> valuesAcq = new HashMap<String, String>();
            valuesAcq.put("CYCLING_ACQUISITION", "0");
            valuesAcq.put("CYCLE_INDEX", "0");
            valuesAcq.put("CYCLE_STAGE_INDEX", "0");
            List<Stage> stageList = new LinkedList<Stage>();
            // Example: cycleCount 2, stages at 95, 60 and 72, and acquisitionStage 1 give six
            // stages in cycle-major order. The 60 stage of cycle 1 gets CYCLING_ACQUISITION 1,
            // CYCLE_INDEX 1 and CYCLE_STAGE_INDEX 1 with the acquisition request. In cycle 2 it
            // gets 2, 2 and 1. The other four stages get noAcquisitionRequest and baseValues.
            for (int i = 0; i < cycling; i++)
            {
                //createValues
                valuesAcq.put("CYCLING_ACQUISITION", Integer.toString(i + 1));
                valuesAcq.put("CYCLE_INDEX", Integer.toString(i + 1));
                baseValues.put("CYCLE_INDEX", Integer.toString(i + 1));
                
                // Reset for each cycle so that it counts the position within the cycle, the same
                // numbering acquisitionStage uses.
                int stgIndex = 0;
                // For each cycle include all stages
                for (ThermalStage stage : cycleThermalStages)
                {
                    //add the stage index in the assigned variables
                    valuesAcq.put("CYCLE_STAGE_INDEX", Integer.toString(stgIndex));
                    baseValues.put("CYCLE_STAGE_INDEX", Integer.toString(stgIndex));
                    AcquisitionRequestDefault acqRequest;
                    HashMap<String, String> varVals;
                    // Identify the stage with the desired acquisition point and assign it its specific variables
                    if (disable){
                        acqRequest = noAcquisitionRequest;
                        // The casts hold because each map was created as a HashMap.
                        varVals = (HashMap<String,String>) valuesHold;
                    }
                    else
                        if (stgIndex == acquisitionStage().get())
                        {
                            //Create point acquisition
                            acqRequest = acquisitionRequestAtStage;
                            varVals = (HashMap<String,String>) valuesAcq;
                        }
                        else
                        {
                            acqRequest = noAcquisitionRequest;
                            varVals = (HashMap<String,String>) baseValues;
                           
                        }
                    // Add new stage
                    
                    StageDefault sd = new StageDefault(stage,acqRequest,varVals);
                    stageList.add(sd);
                    stgIndex++;
                }
            }
            // A new LinkedList is built on every calculation, so each result reflects the props'
            // current values.
            return stageList;
        }

        @Override
        public Set<Prop<?>> getSources()
        {
            return sourceProps;
        }

    }

    // Property steps
    public static final PathStep<CyclingPhase, CList<ThermalStage>> toCycleThermalStages =
            new PathStep<CyclingPhase, CList<ThermalStage>>()
            {
                // Static path steps map a CyclingPhase to one of its props, for following a
                // property path from a phase.
                @Override
                public Prop<CList<ThermalStage>> transform(CyclingPhase input)
                {
                    return input.cycleThermalStages();
                }
            };

    public static final PathStep<CyclingPhase, Integer> toAcquisitionStage =
            new PathStep<CyclingPhase, Integer>()
            {
                @Override
                public Prop<Integer> transform(CyclingPhase input)
                {
                    return input.acquisitionStage();
                }
            };

    public static final PathStep<CyclingPhase, Boolean> toDisableAcquisitions =
            new PathStep<CyclingPhase, Boolean>()
            {
                @Override
                public Prop<Boolean> transform(CyclingPhase input)
                {
                    return input.disableAcquisitions();
                }
            };

    @Override
    public boolean assessesCompatibility()
    {
        return true;
    }

    @Override
    public List<Problem> assessCompatibility(Phase other)
    {
        List<Problem> incompat = new LinkedList<Problem>();
        // Any of the three cycling-type phases can be compared. A different cycle count gives one
        // WARNING naming both counts, equal counts give an empty list, and any other phase type
        // gives a single class-mismatch WARNING.
        if (other instanceof CyclingPhase || other instanceof CyclingPhaseAllAcquisitions || other instanceof TouchdownPhase)
        {
            // equals compares the Integer values. Using == would compare boxed references and
            // could fail for counts outside the small-integer cache.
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

    @Override
    public void adaptForRunSettingsUpdate(DeviceRunSettingsUpdateResults results)
    {
        // Hold the props lock while editing the stage hold times
        Props.acquire();
        // Releasing in finally means an exception while editing a hold time does not leave the
        // props lock held.
        try
        {
            int index = 0;
            // Only the thermal stage whose position equals acquisitionStage is changed. The others
            // keep their hold times.
            int acqStage = acquisitionStage().get();
            for (ThermalStage stg: cycleThermalStages.get())
            {
                if (index == acqStage)
                {
                    double holdTime = stg.hold().get();
                    // Example: a hold of 10.0 s and a delta of 2.5 s give 7.5 s. A hold of 1.0 s
                    // and a delta of 3.0 s give -2.0, which is raised to 0.01 s, so the hold never
                    // reaches zero or below.
                    double alteredHoldTime = holdTime - results.getCyclingAcquisitionTimeDelta();
                    if (alteredHoldTime < 0.01)
                    {
                        alteredHoldTime = 0.01;
                    }
                    stg.hold().set(alteredHoldTime);
                    // Reports the old hold, the new hold and the delta on standard output.
                    System.out.println("Updated acquisition hold time from " + holdTime +
                            "s to " + alteredHoldTime + "s to allow for cycling acquisition time delta "
                            + results.getCyclingAcquisitionTimeDelta() + "s.");
                }
                
                index++;
            }
        }
        finally
        {
            Props.release();
        }
    }

    @Override
    public void updateOnLoad(Set<ProjectUpdateEffect> updateEffects)
    {
        List<ThermalStage> replacementStages = new ArrayList<ThermalStage>();
        // Walks a copy of the list, so the replace below does not change the list being iterated.
        // One updated stage is collected for each original, in the same order.
        for (ThermalStage original : new ArrayList<ThermalStage>(cycleThermalStages.get()))
        {
            replacementStages.add(PCR.updateThermalStage(original, true, updateEffects));
        }
        // Replacing the whole contents at once keeps the stage count and order, so
        // acquisitionStage still points at the same position.
        cycleThermalStages.get().replace(replacementStages);
    }
    
}
