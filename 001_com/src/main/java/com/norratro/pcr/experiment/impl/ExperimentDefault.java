/*
 * Ties a Profile, a Run and SampleData into one experiment bean and builds two tasks in the
 * constructor that keep them in step. One hands the sample data and the well count, reached
 * through run, summary and well count, to SampleDataDefault's well-update task. The other is built
 * on the summary, profile and settings properties and reapplies the run's summary and settings to
 * the profile. Problems and stage lists are calculated lists over the same properties. Instances
 * come only from create, and dispose clears the properties and disposes both task executors.
 */
package com.norratro.pcr.experiment.impl;

import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.experiment.WellStructureChange;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.impl.ProfileDefault;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.SampleDataDefault;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.io.Using;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.ListProp;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;

/**
 * Default implementation of {@link Experiment}
 */
public class ExperimentDefault extends BeanDefault implements Experiment
{
    /** The profile */
    private final Prop<Profile> profile = this.<Profile>editable(Profile.class, "profileEditable", new ProfileDefault());
    public Prop<Profile> profile()
    {
        return profile;
    }
    
    /** The Run */
    private final Prop<Run> run;
    public Prop<Run> run()
    {
        return run;
    }

    /** The list of problems */
    private final CListCalculated<Problem> problemList = new CListCalculated<Problem>(
        new ProblemsCalculation(this));
    
    /** The problems */
    private final ListProp<Problem> problems = this.createList(Problem.class, "problems",
            problemList);
    public ListProp<Problem> problems()
    {
        return problems;
    }
    
    /** The SampleData */
    private final Prop<SampleData> sampleData = this.<SampleData>editable(SampleData.class, "sampleData",
        new SampleDataDefault());
    public Prop<SampleData> sampleData()
    {
        return sampleData;
    }
    
    /** Task to manage update of profile */
    private final SynchronousTaskExecutor profileUpdateExe;
    
    /**
     * Field initializers for profile, problems and sampleData run before this body, so the tasks
     * below can already use them; run is the only property set here.
     */
    @Using({"run"})
    private ExperimentDefault(Run run)
    {
        this.run = create(Run.class, "run", run);
        
        //Paths to the run's properties
        Prop<Integer> wellCount = 
            Props.from(Integer.class, this).
            via(Experiment.toRun).via(Run.toSummary).to(DeviceSummary.toWellCount);
        
        Prop<DeviceSummary> summary =
            Props.from(DeviceSummary.class, this).
            via(Experiment.toRun).to(Run.toSummary);
        
        Prop<DeviceRunSettings> settings = 
            Props.from(DeviceRunSettings.class, this).
            via(Experiment.toRun).to(Run.toSettings);        
        
        // The executors are kept in fields so that dispose can stop them. wellCountExe is declared
        // further down the class but is final, so it must be assigned here.
        Task wellUpdate = SampleDataDefault.wellUpdateTask(sampleData, wellCount);
        wellCountExe = new SynchronousTaskExecutor(wellUpdate);
        
        Task profileUpdate = profileUpdateTask(profile, summary, settings);
        profileUpdateExe = new SynchronousTaskExecutor(profileUpdate);
    }
    
    /**
     * Make profile match device
     */
    public void updateProfileFromDevice()
    {
        // Reads the current profile and the run's current summary and settings, so a run must be
        // set when this is called.
        updateProfileFromDevice(profile.get(), run.get().summary().get(), run.get().settings().get());
    }

    /**
     * Make profile match device
     * @param prof
     * @param summary
     * @param settings
     */
    public static void updateProfileFromDevice(Profile prof, DeviceSummary summary, DeviceRunSettings settings)
    {
        prof.applySummary(summary, settings);
    }
    
    /**
     * Make a task that keeps the profile matching the device
     * @param profile
     * @param summary
     * @param settings
     */
    public static Task profileUpdateTask(final Prop<Profile> profile, 
        final Prop<DeviceSummary> summary, final Prop<DeviceRunSettings> settings)
    {
        // The task is built on the summary, profile and settings properties, and its response
        // reapplies the summary and settings to the profile.
        return BuildTask.on(summary, profile, settings).withResponse(new CancellableResponse()
        {
            public void respond(AtomicBoolean cancelled)
            {
                //Protect the Response
                Props.acquire();
                // The release is in finally, so the lock taken by Props.acquire is returned even
                // if applying the summary throws.
                try
                {
                    //Cancellation is ignored
                    updateProfileFromDevice(profile.get(), summary.get(), settings.get());                    
                } finally
                {
                    Props.release();
                }
            }
        });        
    }        
    
    /** Task to manage update of well count */
    private final SynchronousTaskExecutor wellCountExe;
    
    /**
     * Create an Experiment
     * @param run the run
     */
    public static final ExperimentDefault create(Run run)
    {
        return new ExperimentDefault(run);
    }

    /**
     * Updates the run before the profile and passes the same effect set to both.
     */
    public void updateOnLoad(Set<ProjectUpdateEffect> effects)
    {
        run().get().updateOnLoad(effects);
        profile().get().updateOnLoad(effects);
    }

    /**
     * The run is disposed before its property is cleared because this method reaches the run
     * through that property. Both executors are disposed last.
     */
    public void dispose(boolean disposeTopLevel)
    {
        profile().set(null);
        sampleData().set(null);
        run().get().dispose(disposeTopLevel);
        run().set(null);
        
        wellCountExe.dispose();
        this.profileUpdateExe.dispose();
    }

    public WellStructureChange lastWellStructureChange()
    {
        // Always null
        return null;
    }

    /**
     * Each call builds a new calculated list rather than returning a shared one.
     */
    public CList<Stage> stages(int wellIndex)
    {
        return new CListCalculated<Stage>(new ExperimentStagesCalculation(this, wellIndex));
    }

    /**
     * Takes the phases from the given profile, but the device summary still comes from this
     * experiment's run.
     */
    public CList<Stage> stages(Profile prof)
    {
        return new CListCalculated<Stage>(new ExperimentStagesCalculation(this, prof));
    }    
}
