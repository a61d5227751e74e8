/*
 * Produces the stage sequence an experiment will run. Each stage of each phase is copied, with its
 * ramp rate capped at the device's maximum heating or cooling rate. Each constructor wires two
 * sources: the phase list and the device summary reached through the experiment's run. getSources
 * exposes both sources to the calculation framework. The phases come either from the profile
 * chosen for one well or from a profile given directly.
 */
package com.norratro.pcr.experiment.impl;

import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.impl.StageDefault;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.BuildCalculation;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.system.Props;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

/**
 * Calculation used to get all Stages in an Experiment
 */
public class ExperimentStagesCalculation implements Calculation<List<Stage>>
{
    
    /** The Phases */
    private Prop<CList<Phase>> phases;
    
    /** The Device Summary */
    private Prop<DeviceSummary> summary;
    
    /**
     * An identity-based, unmodifiable set holding the phase and summary properties. It is built
     * once in each constructor and getSources returns it as it is.
     */
    private Set<Prop<?>> sourceProps;
    
    public ExperimentStagesCalculation(Experiment exp, int wellIndex)
    {   
        // A final copy lets the anonymous Source below capture the well index.
        final int wi = wellIndex;
        final Prop<Profile> profile =
            PathPropBuilder.from(Profile.class, exp).
            to(Experiment.toProfile);
        
        // The phase list depends on the profile path. Its value is the phases of the profile that
        // getProfileForWell returns for this well.
        phases = Props.calculatedList(Phase.class, "phases",
            BuildCalculation
            .on(profile)
            .returning(new Source<List<Phase>>(){                
                @Override
                public List<Phase> get() throws NoInstanceAvailableException {
                    return profile.get().getProfileForWell(wi).phases().get();
                }
            }));
        
        summary = 
            PathPropBuilder.from(DeviceSummary.class, exp).
            via(Experiment.toRun).to(Run.toSummary);
        
        IdentityHashSet<Prop<?>> sourceSet = new IdentityHashSet<Prop<?>>();
        sourceSet.add(phases);
        sourceSet.add(summary);
        
        sourceProps = Collections.unmodifiableSet(sourceSet);
    }
    
    public ExperimentStagesCalculation(Experiment exp, Profile prof)
    {   
        // Here the phases path starts at the given profile instead of the experiment, while the
        // summary still comes from the experiment's run.
        phases =
            PathPropBuilder.listFrom(Phase.class, prof).
            to(Profile.toPhases);
        
        summary = 
            PathPropBuilder.from(DeviceSummary.class, exp).
            via(Experiment.toRun).to(Run.toSummary);
        
        IdentityHashSet<Prop<?>> sourceSet = new IdentityHashSet<Prop<?>>();
        sourceSet.add(phases);
        sourceSet.add(summary);
        
        sourceProps = Collections.unmodifiableSet(sourceSet);
    }

    /**
     * Calculates and returns all the Stages for a Profile
     * @see org.tornetro.calculation.Calculation#calculate()
     */
    public List<Stage> calculate()
    {
        // All three device values are read once for each calculation. A missing summary or value
        // throws NullPointerException on dereference or unboxing.
        double initialTemperature = summary.get().initialTemperature().get();
        double rampUpRate = summary.get().maximumHeatingRate().get();
        double rampDownRate = summary.get().maximumCoolingRate().get();
        
        // prevTemperature carries across phase boundaries, so the first stage of a phase is
        // compared with the last stage of the phase before it.
        double prevTemperature = initialTemperature;
        
        //Scan through stages, getting allowed ramp rates
        ArrayList<Stage> ret = new ArrayList<Stage>(100);
        for (Phase phase : phases.get())
        {
            for (Stage stage : phase.stages())                
            {
                double rate = stage.rate().get();
                double temp = stage.temperature().get();
                
                // Example: start at 25 with heating limit 4 and cooling limit 2. A stage at 95
                // with rate 5 is capped to 4, a following stage at 60 with rate 3 is capped to 2,
                // and one at 72 with rate 1 keeps 1. An equal temperature counts as heating.
                if (temp >= prevTemperature)
                {
                    //Ramping up
                    if (rate > rampUpRate)
                    {
                        rate = rampUpRate;
                    }
                } else {
                    if (rate > rampDownRate)
                    {
                        rate = rampDownRate;
                    }                        
                }
                
                // A new StageDefault is built, so the profile's own stages are left unchanged;
                // hold, acquisition request and annotations are copied over.
                Stage newStage = new StageDefault(temp, rate, 
                    stage.hold().get(),
                    stage.acquisitionRequest().get(),
                    stage.annotations().get());
                ret.add(newStage);
                prevTemperature = temp;
            }
        }
        return ret;
    }

    public Set<Prop<?>> getSources()
    {
        return sourceProps;
    }
}
