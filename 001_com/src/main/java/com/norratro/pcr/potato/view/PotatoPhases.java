/*
 * Static factories that each return a newly built phase filled with default stage temperatures,
 * rates and hold values. Each sets its display name through Messages, so a key missing from the
 * bundle shows as "!key!". Cycling phases get their stages from PCR.thermalStage(true), appended
 * to cycleThermalStages in order. acquisitionStage is 1 in the two-stage methods and 2 in the
 * three-stage ones; counting from zero, that is the last stage added each time.
 */
package com.norratro.pcr.potato.view;

import com.norratro.pcr.PCR;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.ThermalStage;
import com.norratro.pcr.profile.impl.CyclingPhase;
import com.norratro.pcr.profile.impl.HoldPhase;
import com.norratro.pcr.profile.impl.MeltPhase;
import com.norratro.pcr.profile.impl.RepeatedStagePhase;
import com.norratro.pcr.profile.touchdown.impl.TouchdownPhase;

/**
 * Convenience methods to construct default {@link Phase} objects for
 * the Potato plugin.
 */
public class PotatoPhases {

    /**
     * One stage at 95.0 with rate 5.0 and hold 600.0; the stage comes from holdStage() instead of
     * being added.
     */
    public static Phase hold() {
        HoldPhase out = new HoldPhase();
        out.holdStage().get().temperature().set(95.0);
        out.holdStage().get().rate().set(5.0);
        out.holdStage().get().hold().set(600.0);
        out.name().set(Messages.getString("PotatoPhases.hold"));
        return out;
    }

    /**
     * 45 cycles of a denature stage (95.0, hold 10.0) then an anneal stage (60.0, hold 30.0).
     */
    public static Phase twoStageCycling() {
        CyclingPhase out = new CyclingPhase();
        out.cycleCount().set(45);
        ThermalStage denature = PCR.thermalStage(true);
        denature.temperature().set(95.0);
        denature.rate().set(5.0);
        denature.hold().set(10.0);
        out.cycleThermalStages().add(denature);
        ThermalStage anneal = PCR.thermalStage(true);
        anneal.temperature().set(60.0);
        anneal.rate().set(4.0);
        anneal.hold().set(30.0);
        out.cycleThermalStages().add(anneal);
        out.acquisitionStage().set(1);
        out.name().set(Messages.getString("PotatoPhases.two_step_amplification"));
        return out;
    }

    /**
     * Same stages, cycle count and acquisition index as twoStageCycling, but built as a
     * RepeatedStagePhase and named with a different message key.
     */
    public static Phase twoStageRepeated() {
        RepeatedStagePhase out = new RepeatedStagePhase();
        out.cycleCount().set(45);
        ThermalStage denature = PCR.thermalStage(true);
        denature.temperature().set(95.0);
        denature.rate().set(5.0);
        denature.hold().set(10.0);
        out.cycleThermalStages().add(denature);
        ThermalStage anneal = PCR.thermalStage(true);
        anneal.temperature().set(60.0);
        anneal.rate().set(4.0);
        anneal.hold().set(30.0);
        out.cycleThermalStages().add(anneal);
        out.acquisitionStage().set(1);
        out.name().set(Messages.getString("PotatoPhases.two_step_amplification_no_acquisitions"));
        return out;
    }

    /**
     * Unlike the two-stage version, anneal holds only 10.0 and a third stage is added at 72.0 with
     * hold 15.0; cycleCount is set last, at 45.
     */
    public static Phase threeStageCycling() {
        CyclingPhase out = new CyclingPhase();
        ThermalStage denature = PCR.thermalStage(true);
        denature.temperature().set(95.0);
        denature.rate().set(5.0);
        denature.hold().set(10.0);
        out.cycleThermalStages().add(denature);

        ThermalStage anneal = PCR.thermalStage(true);
        anneal.temperature().set(60.0);
        anneal.rate().set(4.0);
        anneal.hold().set(10.0);
        out.cycleThermalStages().add(anneal);

        ThermalStage extend = PCR.thermalStage(true);
        extend.temperature().set(72.0);
        extend.rate().set(5.0);
        extend.hold().set(15.0);
        out.cycleThermalStages().add(extend);

        out.acquisitionStage().set(2);
        out.name().set(Messages.getString("PotatoPhases.three_step_amplification"));
        out.cycleCount().set(45);
        return out;
    }

    /**
     * Same three stages as threeStageCycling except anneal starts at 65.0; no cycleCount is set
     * here.
     */
    public static Phase touchdown() {
        TouchdownPhase out = new TouchdownPhase();

        ThermalStage denature = PCR.thermalStage(true);
        denature.temperature().set(95.0);
        denature.rate().set(5.0);
        denature.hold().set(10.0);
        out.cycleThermalStages().add(denature);

        ThermalStage anneal = PCR.thermalStage(true);
        anneal.temperature().set(65.0);
        anneal.rate().set(4.0);
        anneal.hold().set(10.0);
        out.cycleThermalStages().add(anneal);

        ThermalStage extend = PCR.thermalStage(true);
        extend.temperature().set(72.0);
        extend.rate().set(5.0);
        extend.hold().set(15.0);
        out.cycleThermalStages().add(extend);

        out.acquisitionStage().set(2);
        // touchdownStage 1 uses the same zero-based position as acquisitionStage, which here
        // points to the anneal stage.
        out.touchdownStage().set(1);
        out.touchdownDelta().set(1.0);
        out.touchdownSize().set(5.0);

        out.name().set(
                Messages.getString("PotatoPhases.three_step_touchdown_amplification"));
        return out;
    }

    /**
     * Same stage values as hold except the hold is 10.0 instead of 600.0.
     */
    public static Phase preMeltHold() {
        HoldPhase out = new HoldPhase();
        out.holdStage().get().temperature().set(95.0);
        out.holdStage().get().rate().set(5.0);
        out.holdStage().get().hold().set(10.0);
        out.name().set(Messages.getString("PotatoPhases.pre_melt_hold"));
        return out;
    }

    /**
     * The initial stage sits at 60.0 for 60.0, then the final stage runs up to 97.0 at rate 0.10.
     */
    public static Phase melt() {
        MeltPhase out = new MeltPhase();
        out.initialStage().get().temperature().set(60.0);
        out.initialStage().get().rate().set(4.0);
        out.initialStage().get().hold().set(60.0);
        out.finalStage().get().temperature().set(97.0);
        out.finalStage().get().rate().set(0.10);
        out.finalStage().get().hold().set(1.0);

        out.name().set(Messages.getString("PotatoPhases.melting"));
        return out;
    }

    /**
     * Same as melt except the final rate is 0.05, half of melt's 0.10, and the name key differs.
     */
    public static Phase hrm() {
        MeltPhase out = new MeltPhase();
        out.initialStage().get().temperature().set(60.0);
        out.initialStage().get().rate().set(4.0);
        out.initialStage().get().hold().set(60.0);
        out.finalStage().get().temperature().set(97.0);
        out.finalStage().get().rate().set(0.05);
        out.finalStage().get().hold().set(1.0);
        out.name().set(Messages.getString("PotatoPhases.high_resolution_melting"));
        return out;
    }
}
