package com.norratro.pcr.profile.impl;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisUtils;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.ThermalStage;
import com.norratro.pcr.view.profile.ProfileToSeriesCalculation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utilities relating to Profiles and Phases
 * 
 */
public class ProfileUtils {

    /**
     * Utility class for determining how stages are linked to phases and cycles.
     * 
     */
    public static class StageIndices {

        /**
         * Flat stage index is the position of a stage counted across all phases in order; e.g.
         * phases of 3 and 2 stages give flat indices 0..4, with flat index 3 mapping to phase 1,
         * stage 0.
         */
        private final Map<Integer, Integer> flatStageToPhase;
        private final Map<Integer, Integer> flatStageToStage;
        private final Map<Integer, Double> flatStageCompletionTimes;
        private final List<Stage> flatStages;

        /**
         * All four collections are filled once here and never changed afterwards, so lookups stay
         * consistent with the phases as they were at construction time.
         */
        private StageIndices(Iterable<Phase> phases, double firstHoldExpectedStartTime, double rate,
                boolean fullHoldAcquisitions) {
            this.flatStageToPhase = new HashMap<Integer, Integer>();
            this.flatStageToStage = new HashMap<Integer, Integer>();
            this.flatStageCompletionTimes = new HashMap<Integer, Double>();
            this.flatStages = new ArrayList<Stage>();

            int flatStageIndex = 0;
            int phaseIndex = 0;
            for (Phase phase : phases) {
                int stageIndex = 0;
                for (Stage stage : phase.stages()) {
                    flatStages.add(stage);
                    flatStageToStage.put(flatStageIndex, stageIndex);
                    flatStageToPhase.put(flatStageIndex, phaseIndex);
                    flatStageIndex++;
                    stageIndex++;
                }
                phaseIndex++;
            }

            // Completion times are estimated over the flattened list, so each stage's time
            // accumulates from everything before it regardless of phase boundaries.
            List<Double> endTimes = ProfileToSeriesCalculation.estimateStageCompletionTimes(
                    firstHoldExpectedStartTime, flatStages, rate, fullHoldAcquisitions);

            // Keys are filled only for indices returned by the estimate, so a flat index beyond
            // that list is reported as out of bounds by the lookup below.
            for (int i = 0; i < endTimes.size(); i++) {
                flatStageCompletionTimes.put(i, endTimes.get(i));
            }
        }

        /**
         * @return the total number of flat stages
         */
        public int flatStageCount() {
            return flatStages.size();
        }

        /**
         * Get a particular flat stage
         * 
         * @param flatStageIndex
         * @return the flat stage, which should not be mutated
         */
        public Stage flatStage(int flatStageIndex) {
            return flatStages.get(flatStageIndex);
        }

        /**
         * Get phase index for a flat stage index
         * 
         * @param flatStageIndex
         * @return phase index
         * @throws FlatStageOutOfBoundsException if the given flat stage index is
         *             not valid
         */
        public int phaseIndexForFlatStageIndex(int flatStageIndex) throws FlatStageOutOfBoundsException {
            Integer ret = flatStageToPhase.get(flatStageIndex);
            if (ret == null) {
                throw new FlatStageOutOfBoundsException("flatStageIndex " + flatStageIndex
                        + " is not in valid range for profile.");
            }
            return ret;
        }

        /**
         * Get stage index for a flat stage index
         * 
         * @param flatStageIndex
         * @return index of the stage within its phase
         * @throws FlatStageOutOfBoundsException if the given flat stage index is
         *             not valid
         */
        public int stageIndexForFlatStageIndex(int flatStageIndex) throws FlatStageOutOfBoundsException {
            Integer ret = flatStageToStage.get(flatStageIndex);
            if (ret == null) {
                throw new FlatStageOutOfBoundsException("flatStageIndex " + flatStageIndex
                        + " is not in valid range for profile.");
            }
            return ret;
        }

        /**
         * Return the expected/estimated completion time of this flat stage.
         * 
         * @param flatStageIndex
         * @return estimated completion time
         * @throws FlatStageOutOfBoundsException if the given flat stage index is
         *             not valid
         */
        public double expectedCompletionTimeForFlatStageIndex(int flatStageIndex) throws FlatStageOutOfBoundsException {
            Double ret = flatStageCompletionTimes.get(flatStageIndex);
            if (ret == null) {
                throw new FlatStageOutOfBoundsException("flatStageIndex " + flatStageIndex
                        + " is not in valid range for profile.");
            }
            return ret;
        }

        /**
         * Determines the expected total completion time of the entire flat
         * profile, being the completion time of the last flat stage.
         * 
         * @return estimated total completion time, or 0 if there are no stages
         */
        public double expectedTotalCompletionTime() {
            // Guards the size() - 1 lookup, which would ask for key -1 and unbox a null on an
            // empty profile.
            if (flatStages.isEmpty()) {
                return 0d;
            }
            return flatStageCompletionTimes.get(flatStages.size() - 1);
        }

        /**
         * Get a user-friendly name of the flat stage index
         * 
         * @param flatStageIndex
         * @param phases list of all the phases in the profile concerned
         * @return a description of the given flat stage
         * @throws FlatStageOutOfBoundsException if the given flat stage index is
         *             not valid
         */
        public String userNameForFlatStageIndex(int flatStageIndex, List<Phase> phases)
                throws FlatStageOutOfBoundsException {
            int phaseIndex = phaseIndexForFlatStageIndex(flatStageIndex);
            int stageIndex = stageIndexForFlatStageIndex(flatStageIndex);
            Phase phase = phases.get(phaseIndex);
            // Phases passed here must be the same, in the same order, as those used to build this
            // object, or the indices will point at the wrong stage or fail.
            final Stage stage = phase.stages().get().get(stageIndex);
            int cycleIndex = AnalysisUtils.cycleIndex(stage);
            // A negative cycle index means the stage is not part of a cycle; only then does the
            // plain within-phase stage index stay in the name.
            if (cycleIndex >= 0) {
                stageIndex = AnalysisUtils.cycleStageIndex(stage);
            }

            // Phase and stage numbers are shown one-based; the cycle index is shown as returned,
            // without adding one.
            return "Phase " + (phaseIndex + 1) + " - " + phase.name().get()
                    + ((cycleIndex >= 0) ? ", cycle " + cycleIndex : "")
                    + ", stage " + (stageIndex + 1);
        }
    }

    /**
     * Generate a StageIndices for a given set of phases, but do
     * not cache it. Caching should be done by caller.
     * 
     * @param phases
     * @param fhaTime
     * @param fhaMinRate
     * @param settings
     * @return a StageIndices for the given phases
     */
    public static StageIndices generateStageIndices(Iterable<Phase> phases, double fhaTime, double fhaMinRate,
            DeviceRunSettings settings) {
        // The settings decide whether full hold acquisitions are used when estimating stage
        // completion times.
        StageIndices ret =
                new StageIndices(phases, fhaTime, fhaMinRate, settings.useFullHoldAcquisitions().get());
        return ret;
    }

    /**
     * Thrown for an invalid flatStageIndex.
     * 
     */
    public static class FlatStageOutOfBoundsException extends Exception {

        /**
         * @param message
         * @param cause
         */
        public FlatStageOutOfBoundsException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * @param message
         */
        public FlatStageOutOfBoundsException(String message) {
            super(message);
        }
    }

    /**
     * Ramp rates within this margin above the device maximum are left unchanged, so tiny
     * floating-point excesses do not trigger a reset.
     */
    public static final double RAMP_RATE_DELTA = 0.0001;
    public static final double MID_TEMP = 75.0;
    // Tolerance when comparing temperatures
    public static final double TEMP_DELTA = 0.0001;
    // Tolerance when comparing hold times
    public static final double TIME_DELTA = 0.0001;

    /**
     * Apply the given summary, by editing the given cycling phase.
     * 
     * @param cyclingPhaseLike
     * @param summary
     * @param settings
     */
    public static void applySummaryForCycling(CyclingPhaseLike cyclingPhaseLike, DeviceSummary summary,
            DeviceRunSettings settings) {
        double maxHeatingRate = summary.maximumHeatingRate().get();
        double maxCoolingRate = summary.maximumCoolingRate().get();

        // Works on a copy of the list, but the stages are the same objects, so the edits below
        // change the phase's own stages.
        List<ThermalStage> cycleStages = new ArrayList<ThermalStage>(cyclingPhaseLike.cycleThermalStages().get());
        // With no stages there is nothing to limit, and the ordering step below would fail on
        // get(0).
        if (cycleStages.isEmpty()) {
            return;
        }
        boolean fullHoldAcquisitions = settings.useFullHoldAcquisitions().get();
        int acquisitionStage = cyclingPhaseLike.acquisitionStage().get();

        int i = 0;
        for (ThermalStage ts : cycleStages) {
            // Runs first so holds and temperatures are clamped to device ranges before the rate
            // and cycle-time rules, which read the clamped temperatures.
            restrictHoldTimeAndTemperature(true, ts, summary,
                    fullHoldAcquisitions,
                    i == acquisitionStage);
            i++;
        }

        // We ensure that if the target temperature is greater than the
        // previous temperature (or the final one if it's the first stage),
        // the ramp rate is at most the summary's maximum heating rate.
        // Otherwise the ramp rate is at most the maximum cooling rate.
        for (int index = 0; index < cycleStages.size(); index++) {
            ThermalStage stage = cycleStages.get(index);
            double nextTemp;
            // The cycle repeats, so the first stage is approached from the last stage's
            // temperature.
            if (index == 0) {
                nextTemp = cycleStages.get(cycleStages.size() - 1).temperature().get();
            } else {
                nextTemp = cycleStages.get(index - 1).temperature().get();
            }
            final double stageTemp = stage.temperature().get();
            final double stageRate = stage.rate().get();

            // Equal temperatures count as cooling and are limited by the cooling rate.
            if (stageTemp > nextTemp) {
                if (stageRate > maxHeatingRate + RAMP_RATE_DELTA) {
                    stage.rate().set(maxHeatingRate);
                }
            } else {
                if (stageRate > maxCoolingRate + RAMP_RATE_DELTA) {
                    stage.rate().set(maxCoolingRate);
                }
            }
        }

        // - ensure the lowest temperature stage has hold set to at least the
        // minimum low cycle time from the summary
        // - ensure the highest temperature stage has hold set to at least the
        // minimum high cycle time from the summary
        // - if more than two stages, all stages in between have hold set to
        // at least the minimum mid cycle time from the summary.

        // Re-order the stages by increasing temperature, for simpler
        // comparison.
        List<ThermalStage> orderedStages = new ArrayList<ThermalStage>(cycleStages);
        // Stable sort, so stages with equal temperatures keep their cycle order; with a single
        // stage it is both the low and high stage and gets both minimums applied in turn.
        Collections.sort(orderedStages, new Comparator<ThermalStage>() {
            @Override
            public int compare(ThermalStage o1, ThermalStage o2) {
                return Double.compare(o1.temperature().get(), o2.temperature().get());
            }
        });
        double highRestrict = summary.minimumHighCycleTime().get();
        double midRestrict = summary.minimumMidCycleTime().get();
        double lowRestrict = summary.minimumLowCycleTime().get();

        // The first and last stages correspond to extremes (lowest and highest
        // temperatures)
        ThermalStage lowTempStage = orderedStages.get(0);
        ThermalStage highTempStage = orderedStages.get(orderedStages.size() - 1);

        restrictHoldTime(lowTempStage, lowRestrict);
        restrictHoldTime(highTempStage, highRestrict);

        // The rest are mid temperature stages
        if (orderedStages.size() > 2) {
            // Only if there are three or more stages
            for (int index = 1; index < orderedStages.size() - 1; index++) {
                ThermalStage intermediateStage = orderedStages.get(index);
                restrictHoldTime(intermediateStage, midRestrict);
            }
        }

        // Now ensure that all cycles are at least the minimum cycle length
        double restrictCycleTime = summary.minimumCycleTotalTime().get();
        double cycleTime = 0.0;
        for (ThermalStage thermalStage : cycleStages) {
            cycleTime += thermalStage.hold().get();
        }
        // Extra time is shared equally; e.g. holds totalling 50 against a minimum of 60 with 4
        // stages add 2.5 to each hold. This can push a hold above the device maximum applied
        // earlier.
        if (cycleTime < restrictCycleTime - TIME_DELTA) {
            double increaseHolds = (restrictCycleTime - cycleTime) / cycleStages.size();
            for (ThermalStage thermalStage : cycleStages) {
                double newHold = thermalStage.hold().get() + increaseHolds;

                // set cycle stage to new non-default hold value
                thermalStage.hold().set(newHold);
            }
        }

    }

    /**
     * Use {@link #restrictHoldTimeAndTemperature(boolean, ThermalStage, DeviceSummary, boolean, boolean)}
     * to restrict the hold time and temperature.
     * 
     * @param enforceRunOptions
     * @param stage
     * @param summary
     */
    public static void restrictHoldTimeAndTemperature(boolean enforceRunOptions, ThermalStage stage,
            DeviceSummary summary) {
        // Passing false for both flags means only the summary's basic minimum hold time applies,
        // even when run options are enforced.
        restrictHoldTimeAndTemperature(enforceRunOptions, stage, summary, false, false);
    }

    /**
     * Restrict the hold time and temperature of the given stage to match the
     * given summary, possibly mutating it.
     * 
     * @param enforceRunOptions if false, ignores the different hold time
     *            ranges for cycles (as distinct from normal stages)
     * @param stage
     * @param summary
     * @param fullHoldAcquisitions
     * @param acquisitionStage
     * @see ProfileUtils#applySummaryForCycling(CyclingPhaseLike,
     *      DeviceSummary, DeviceRunSettings)
     * 
     */
    public static void restrictHoldTimeAndTemperature(boolean enforceRunOptions, ThermalStage stage,
            DeviceSummary summary, boolean fullHoldAcquisitions, boolean acquisitionStage) {

        double maxTemp = summary.maximumHoldTemperature().get();
        double minTemp = summary.minimumHoldTemperature().get();
        double minHoldTime = summary.minimumHoldTime().get();
        // Enforce any additional restrictions on minimum hold time imposed by
        // other run options
        if (!PCR.godModeEnabled() && enforceRunOptions) {
            if (fullHoldAcquisitions) {
                if (acquisitionStage) {
                    minHoldTime =
                            Math.max(minHoldTime,
                                    summary.fhaMinimumTotalHold().get());
                } else {
                    minHoldTime =
                            Math.max(minHoldTime,
                                    summary.fhaMinimumNonAcquisitionHold()
                                            .get());
                }
            } else {
                minHoldTime =
                        Math.max(minHoldTime,
                                summary.minimumCyclingHoldTime().get());
            }
        }
        double maxHoldTime = summary.maximumHoldTime().get();

        double temp = stage.temperature().get();
        // Both checks use the temperature read before any change, so at most one of them sets a
        // value.
        if (temp > maxTemp + TEMP_DELTA) {
            stage.temperature().set(maxTemp);
        }
        if (temp < minTemp - TEMP_DELTA) {
            stage.temperature().set(minTemp);
        }

        double hold = stage.hold().get();
        // Unlike temperature, holds are compared without tolerance; if the minimum exceeds the
        // maximum, the maximum is set last and wins.
        if (hold < minHoldTime) {
            stage.hold().set(minHoldTime);
        }
        if (hold > maxHoldTime) {
            stage.hold().set(maxHoldTime);
        }
    }

    /**
     * Restrict the hold time of the given stage, possibly mutating it, so it is
     * at least
     * the given restrict value.
     * 
     * @param thermalStage stage to restrict, may be mutated
     * @param restrict
     */
    public static void restrictHoldTime(ThermalStage thermalStage, double restrict) {
        // This sets the hold time to at *least* the indicated (summary)
        // restriction.
        if (thermalStage.hold().get() < restrict - TIME_DELTA) {
            thermalStage.hold().set(restrict);
        }
    }

}
