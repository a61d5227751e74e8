/*
 * Models a cycling phase: an editable list of thermal stages is repeated cycleCount times to form
 * the phase's flat, read-only stage list. AllStagesCalculation rebuilds that list from cycleCount
 * and cycleThermalStages, and descriptionCalc rebuilds the description text from the same two
 * props. The constructor builds a task on cycleThermalStages and acquisitionStage, run through a
 * SynchronousTaskExecutor, that keeps the acquisition index inside the stage list. Device limits
 * come from ProfileUtils.applySummaryForCycling, which edits the cycle stages in place.
 */
package com.norratro.pcr.profile.impl;

import com.norratro.pcr.PCR;
import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.acquisition.impl.AcquisitionRequestDefault;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceRunSettingsUpdateResults;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.ThermalStage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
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
 * Implementation of {@link Phase} which repeats one or more stages which are
 * held in a single list.
 * 
 */
public class RepeatedStagePhase extends BeanDefault implements Phase, CyclingPhaseLike {

    public static final PropName<String> NAME = PropName.create(String.class, "name");

    public static final PropName<Integer> CYCLE_COUNT = PropName.create(Integer.class, "cycleCount");
    public static final PropName<Integer> ACQUISITION_STAGE = PropName.create(Integer.class, "acquisitionStage");

    /**
     * Default of 45 cycles, allowed from 1 to 200, or up to 20000 when god mode is enabled; that
     * upper bound is read once, as each instance is created.
     */
    private Prop<Integer> cycleCount = create(
            "cycleCount", 45,
            Values.range(
                    Filters.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 1),
                    Filters.comparison(ComparisonType.LESS_THAN_OR_EQUAL, PCR.godModeEnabled() ? 20000 : 200)));

    private ListProp<ThermalStage> cycleThermalStages = editableList(
            ThermalStage.class, "cycleThermalStages");

    @Override
    public void updateOnLoad(Set<ProjectUpdateEffect> effects) {

        List<ThermalStage> s = new ArrayList<ThermalStage>();

        // Iterates over a copy so the list is not changed during the loop; all replacements are
        // applied together afterwards, in the original order.
        for (ThermalStage ts : new ArrayList<ThermalStage>(cycleThermalStages.get())) {
            s.add(PCR.updateThermalStage(ts, true, effects));
        }

        cycleThermalStages.get().replace(s);
    }

    /**
     * The value filter only enforces a minimum of 0; the upper bound, the last stage index, is
     * enforced by the task built in the constructor.
     */
    private Prop<Integer> acquisitionStage = create(
            "acquisitionStage", 0,
            Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 0));

    /**
     * Derived list: it is produced by AllStagesCalculation and is not edited directly.
     */
    private CListCalculated<Stage> stageList =
            new CListCalculated<Stage>(new AllStagesCalculation());

    private ListProp<Stage> stages = createList(Stage.class, "stages", stageList);

    private Prop<String> name =
            editable("name", Messages.getString("cycling_phase"));

    ListCalculation<Changeable, String> descriptionCalc = new ListCalculation<Changeable, String>() {
        @Override
        public String calculate(
                List<? extends Changeable> list) {

            // Text is the cycle count, then each cycle temperature in list order joined by the
            // "to" message, or the "no stages" message when the list is empty.
            String description =
                    cycleCount().get() + Messages.getString("description_cycles_of");

            CList<ThermalStage> ts = cycleThermalStages().get();
            if (ts.isEmpty()) {
                return description + Messages.getString("description_no_stages");
            }
            boolean first = true;
            for (ThermalStage thermalStage : ts) {
                if (!first) {
                    description += Messages.getString("description_to");
                }
                description +=
                        GeneralUtils.twoDP(thermalStage.temperature().get()) +
                                Messages.getString("description_degrees_celsius");
                first = false;
            }

            return description;
        }
    };

    /**
     * Recalculated from cycleCount and cycleThermalStages, the only two sources passed here.
     */
    private Prop<String> description =
            listCalculated(String.class, "description", descriptionCalc, cycleCount, cycleThermalStages);

    private final Prop<Boolean> locked = editable("locked", false);

    @Override
    public Prop<Boolean> locked() {
        return locked;
    }

    private class AllStagesCalculation implements Calculation<List<Stage>> {

        private Set<Prop<?>> sourceProps;

        /**
         * Identity-based, unmodifiable set of the props whose changes make the stage list stale.
         */
        public AllStagesCalculation() {
            IdentityHashSet<Prop<?>> s = new IdentityHashSet<Prop<?>>();
            s.add(cycleCount);
            s.add(cycleThermalStages);
            sourceProps = Collections.unmodifiableSet(s);
        }

        @Override
        public List<Stage> calculate() {

            int numberOfCycles = cycleCount.get();
            // A negative count yields an empty list rather than an error.
            if (numberOfCycles < 0) {
                numberOfCycles = 0;
            }

            // The same request and annotation map instances are passed to every stage built below.
            AcquisitionRequestDefault r = new AcquisitionRequestDefault();
            HashMap<String, String> annotations = new HashMap<String, String>();

            List<Stage> allStages = new LinkedList<Stage>();

            // Example: 2 cycles over stages A and B give A, B, A, B. Each entry is a new
            // StageDefault that copies temperature, rate and hold at calculation time, so edits to
            // a cycle stage reach this list only through recalculation.
            for (int i = 0; i < numberOfCycles; i++) {
                for (ThermalStage ts : cycleThermalStages) {
                    allStages
                            .add(new StageDefault(ts, r, annotations));
                }
            }

            return allStages;
        }

        @Override
        public Set<Prop<?>> getSources() {
            return sourceProps;
        }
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
    public ListProp<Stage> stages() {
        return stages;
    }

    @Override
    public Prop<Integer> cycleCount() {
        return cycleCount;
    }

    @Override
    public Prop<Integer> acquisitionStage() {
        return acquisitionStage;
    }

    public RepeatedStagePhase() {
        // Keep the acquisition stage within the range of the cycle stages
        Task task = BuildTask.on(cycleThermalStages, acquisitionStage).
                withResponse(new CancellableResponse() {

                    @Override
                    public void respond(AtomicBoolean cancel) {
                        // Example: with 3 stages, an index of 5 becomes 2; a negative index
                        // becomes 0; with no stages any index becomes 0. A value already in range
                        // is left alone, so no set is made.
                        int acqStage = acquisitionStage.get();
                        CList<ThermalStage> tstages = cycleThermalStages.get();
                        if (acqStage < 0) {
                            acquisitionStage.set(0);
                        } else {
                            if (tstages.isEmpty()) {
                                if (acqStage != 0) {
                                    acquisitionStage.set(0);
                                }
                            } else {
                                if (acqStage >= tstages.size()) {
                                    acquisitionStage.set(tstages.size() - 1);
                                }
                            }
                        }
                    }
                });

        this.acquisitionStageExe = new SynchronousTaskExecutor(task);
    }

    private SynchronousTaskExecutor acquisitionStageExe;

    @Override
    public ListProp<ThermalStage> cycleThermalStages() {
        return cycleThermalStages;
    }

    @Override
    public String toString() {
        return name().get();
    }

    @Override
    public void applySummary(DeviceSummary summary, DeviceRunSettings settings) {
        // Edits this phase's cycle stages in place: it clamps temperature and hold, caps each ramp
        // rate by heating or cooling direction, raises hold times for the lowest, highest and
        // middle stages, and then spreads any shortfall from the minimum cycle time evenly across
        // all stages.
        ProfileUtils.applySummaryForCycling(this, summary, settings);
    }

    @Override
    public boolean assessesCompatibility() {
        // This phase never assesses compatibility, so assessCompatibility just returns a new empty
        // list on each call.
        return false;
    }

    @Override
    public List<Problem> assessCompatibility(Phase newPhase) {
        return new LinkedList<Problem>();
    }

    @Override
    public void adaptForRunSettingsUpdate(DeviceRunSettingsUpdateResults update) {
    }

    @Override
    public PhaseType phaseType() {
        return PhaseType.SPECIAL;
    }

    /**
     * Path step from a phase to its editable cycle stage list.
     */
    public static final PathStep<RepeatedStagePhase, CList<ThermalStage>> toCycleThermalStages = new PathStep<RepeatedStagePhase, CList<ThermalStage>>() {

        @Override
        public Prop<CList<ThermalStage>> transform(
                RepeatedStagePhase object) {
            return object.cycleThermalStages();
        }
    };

    /**
     * Path step from a phase to its acquisition stage index.
     */
    public static final PathStep<RepeatedStagePhase, Integer> toAcquisitionStage = new PathStep<RepeatedStagePhase, Integer>() {

        @Override
        public Prop<Integer> transform(
                RepeatedStagePhase object) {
            return object.acquisitionStage();
        }
    };
}
