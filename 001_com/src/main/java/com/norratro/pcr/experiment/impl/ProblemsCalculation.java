/*
 * Produces one warning for each phase of the experiment's profile whose stages ask for a ramp rate
 * faster than the device allows. It uses the same heating and cooling comparison as the stage
 * calculation, but counts offending stages instead of capping them. The phases path runs from the
 * experiment through the profile to its phases, and the summary path runs through the run to its
 * summary. Both paths go into the source set that getSources returns.
 */
package com.norratro.pcr.experiment.impl;

import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.Stage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.path.impl.PathPropBuilder;

/** 
 * Calculation to get all Problems in an Experiment
 */
public class ProblemsCalculation implements Calculation<List<Problem>>
{
    private Set<Prop<?>> sourceProps;

    /** The Stages */
    private Prop<CList<Phase>> phases;

    /** The Device Summary */
    private Prop<DeviceSummary> summary;

    public ProblemsCalculation(final Experiment exp)
    {
        super();

        phases = PathPropBuilder.listFrom(Phase.class, exp)
                .via(Experiment.toProfile).to(Profile.toPhases);

        summary = PathPropBuilder.from(DeviceSummary.class, exp)
                .via(Experiment.toRun).to(Run.toSummary);

        IdentityHashSet<Prop<?>> sourceSet = new IdentityHashSet<Prop<?>>();
        sourceSet.add(phases);
        sourceSet.add(summary);

        sourceProps = Collections.unmodifiableSet(sourceSet);

    }

    public List<Problem> calculate()
    {
        double initialTemperature = summary.get().initialTemperature().get();
        double rampUpRate = summary.get().maximumHeatingRate().get();
        double rampDownRate = summary.get().maximumCoolingRate().get();

        double prevTemperature = initialTemperature;

        //Scan through stages, looking for allowed temp
        List<Problem> ret = new ArrayList<Problem>();
        // phaseCount counts every phase, including those without problems, so the number in each
        // label is the phase's 1-based position.
        int phaseCount = 0;
        for (Phase phase : phases.get())
        {
            int stepCount = 0;
            for (Stage stage : phase.stages())
            {
                double rate = stage.rate().get();
                double temp = stage.temperature().get();

                // An equal temperature is treated as heating. The previous temperature is not
                // reset for each phase, so a phase's first stage is judged against the last stage
                // of the phase before it.
                if (temp >= prevTemperature)
                {
                    //Ramping up
                    if (rate > rampUpRate)
                    {
                        stepCount++;
                    }
                } else
                {
                    if (rate > rampDownRate)
                    {
                        stepCount++;
                    }
                }
                prevTemperature = temp;
            }
            // Example: a second phase whose toString is Cycling, with two stages that are too
            // fast, yields the message 2 stages ramp too quickly and the label Cycling (2). A
            // single fast stage gives 1 stage ramps too quickly.
            String phaseName = phase.toString() + " (" + (phaseCount + 1) + ")";
            if (stepCount > 0)
            {
                String base = "";
                String end = (stepCount == 1) ? " stage ramps too quickly"
                        : " stages ramp too quickly";
                String message = base + stepCount + end;
                Problem p = new ProblemDefault(message, phaseName,
                        Problem.ProblemSeverity.WARNING);
                ret.add(p);
            }
            phaseCount++;
        }
        return ret;
    }

    public Set<Prop<?>> getSources()
    {
        return sourceProps;
    }

}
