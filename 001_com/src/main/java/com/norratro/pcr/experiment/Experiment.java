package com.norratro.pcr.experiment;

import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.wells.SampleData;

import java.util.Set;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CList;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.ListProp;
import org.tornetro.transformer.PathStep;

/**
 * Represents a complete experiment, including the Profile and a Run.
 */
public interface Experiment extends Bean
{
    /** The Profile */
    public Prop<Profile> profile();

    /** All Stages in the Profile. */
    public CList<Stage> stages(int wellIndex);
    
    /** All Stages in a Profile. */
    public CList<Stage> stages(Profile prof);
    
    /** Any problems with the profile */
    public ListProp<Problem> problems();
    /**
     * Path step from an experiment to its problems list, for use when building property paths.
     */
    public final static PathStep<Experiment, CList<Problem>> toProblems =
        new PathStep<Experiment, CList<Problem>>()
        {
            public Prop<CList<Problem>> transform(Experiment input)
            {
                return input.problems(); 
            }
        };
        
    /** The Run */
    public Prop<Run> run();
    /**
     * Path step from an experiment to its run property.
     */
    public final static PathStep<Experiment, Run> toRun =
        new PathStep<Experiment, Run>()
        {
            public Prop<Run> transform(Experiment input)
            {
                return input.run(); 
            }
        };
    
    /** The Sample Data */
    public Prop<SampleData> sampleData();
    /**
     * Path step from an experiment to its sample data property.
     */
    public final static PathStep<Experiment, SampleData> toSampleData =
        new PathStep<Experiment, SampleData>()
        {
            public Prop<SampleData> transform(Experiment input)
            {
                return input.sampleData(); 
            }
        };
    
    /**
     * Path step from an experiment to its profile property; the stage and problem calculations
     * build their paths through it.
     */
    public final static PathStep<Experiment, Profile> toProfile =
        new PathStep<Experiment, Profile>()
        {
            public Prop<Profile> transform(Experiment input)
            {
                return input.profile(); 
            }
        };
        
    /**
     * Notifies this experiment and its contents that a project has been loaded,
     * so that any needed changes can be applied.
     * 
     * @param effects the effects of the update
     */
    public void updateOnLoad(Set<ProjectUpdateEffect> effects);
    
    /** The last change to the well structure */
    public WellStructureChange lastWellStructureChange();
    
    /**
     * Disposes the experiment.
     * 
     * @param disposeTopLevel whether top-level contents should also be disposed
     */
    public void dispose(boolean disposeTopLevel);
}
