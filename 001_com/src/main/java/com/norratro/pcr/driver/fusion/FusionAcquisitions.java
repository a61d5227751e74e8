/*
 * Presents the runs of several projects as a single acquisition set by placing their wells end to
 * end, in the order of the projects list. Each run's wells take the global indices that follow the
 * total wellCount of the runs before it. Index-based lookups walk that list, subtract the running
 * offset to find the owning run, and delegate with a local AcquisitionIndex that keeps phase,
 * stage and state unchanged. The channels list is calculated from every project's run and merges
 * equal channels into one FusionChannelBean that records all the projects sharing it.
 * channelContents uses that record to route a lookup to the right run.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pcr.acquisition.Acquisition;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.project.Project;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.tornetro.bean.Bean;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.system.Props;

/**
 * <p/>
 * Collection of {@link Acquisition}s corresponding to actual samples being tested. This class fuses together the
 * Acquisitions of each sub-run (one for each connected instrument) into a single Acquisitions.
 * </p>
 */
class FusionAcquisitions extends BeanDefault implements Acquisitions {

    /**
     * Holds the caller's list by reference. Its order fixes the well offsets used by every lookup.
     */
    protected List<Project> projects; //set at construction time only, no need to change

    /**
     * Calculated list of merged channels; every entry is a FusionChannelBean.
     */
    private Prop<CList<Bean>> channels;

    /**
     * Create with connected instruments, which will be used to set/update the contents
     *
     * @param projects
     *            - The projects which have just been connected, in an arbitrary order
     */
    public FusionAcquisitions(List<Project> projects)
    {
        this.projects = projects;

        channels = Props.calculatedList(Bean.class, "channels",
                    // merge the channels of all runs, sharing equal channels between their projects
                                   new Calculation<List<Bean>>() {
                        
                        @Override
                        public Set<? extends Changeable> getSources() {
                            // Lists every project as a source, so the channel list depends on the
                            // projects rather than directly on each run's channel property.
                            Set<Changeable> result = new HashSet<Changeable>();
                            
                            result.addAll(projects);
                            
                            return result;
                        }

                        @Override
                        public List<Bean> calculate() {
                            // Rebuilt from scratch on every calculation, in project order and then
                            // in channel order within each run.
                            List<Bean> result = new LinkedList<>();
                            
                            for(Project thisProject : projects)
                            {
                                Run thisRun = 
                                    thisProject.experiment().get().run().get();
                                    
                                for(Bean channel : thisRun.acquisitions().get().channels().get())
                                {
                                    // A new wrapper starts with only thisProject. If an equal
                                    // channel was already seen from an earlier project, the
                                    // existing wrapper gains thisProject and the new wrapper is
                                    // dropped. For example, two projects that both report an equal
                                    // channel yield one entry whose projects list holds both.
                                    FusionChannelBean fusionChannel = new FusionChannelBean(thisProject, channel);
                                    //and check for a corresponding entry
                                    boolean fusionChannelPresentAlready = false;
                                    // The search is linear over the entries found so far and stops
                                    // at the first match. Each merged channel therefore sits at
                                    // the position where it first occurred.
                                    for(Bean searchChannel : result)
                                    {
                                        if(searchChannel.equals(fusionChannel))
                                        {
                                            fusionChannelPresentAlready = true;
                                            ((FusionChannelBean)searchChannel).projects().add(thisProject);
                                            break;
                                        }
                                    }
                                    
                                    if(!fusionChannelPresentAlready)
                                    {
                                        result.add(fusionChannel);
                                    }
                                }
                            }
                            
                            return result;
                        }
                    });
    }


    @Override
    public Iterable<Acquisition> contents(Dye dye, final Set<Dye> allFeatureNumberDyes, AcquisitionIndex index)
            throws NoSuchAcquisitionException {

        // Walks the projects, keeping the sum of the earlier runs' well counts as the offset. With
        // runs of 96 and 48 wells, global well 100 fails 100 < 96, so the offset becomes 96. Then
        // 100 < 144 holds, and the second run is asked for local well 4.
        int wellOffset = 0;
        for(Project thisProject : projects)
        {
            Run thisRun = thisProject.experiment().get().run().get();
            if(index.getWellIndex()< wellOffset+thisRun.summary().get().wellCount().get())
            {
                // Only the well index is shifted; phase, stage and state pass through unchanged.
                return thisRun.acquisitions().get().contents(dye, allFeatureNumberDyes,
                        new AcquisitionIndex(
                                index.getWellIndex()-wellOffset,
                                index.getPhaseIndex(),
                                index.getStageIndex(),
                                index.getState()
                        )
                );
            }
            wellOffset+= thisRun.summary().get().wellCount().get();
        }
        
        // Reached when the index is at or beyond the total well count of all runs, or when
        // projects is empty.
        throw new NoSuchAcquisitionException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterable<Map<Dye, Acquisition>> contents(Set<Dye> dyes, AcquisitionIndex index)
            throws NoSuchAcquisitionException {
        // Uses the same offset walk as the single-dye lookup and hands the multi-dye query to the
        // owning run.
        int wellOffset = 0;
        for(Project thisProject : projects)
        {
            Run thisRun = thisProject.experiment().get().run().get();
            if(index.getWellIndex()< wellOffset+thisRun.summary().get().wellCount().get())
            {
                return thisRun.acquisitions().get().contents(dyes,
                        new AcquisitionIndex(
                                index.getWellIndex()-wellOffset,
                                index.getPhaseIndex(),
                                index.getStageIndex(),
                                index.getState()
                        )
                );
            }
            wellOffset+= thisRun.summary().get().wellCount().get();
        }
        
        throw new NoSuchAcquisitionException();
    }

    /**
     *
     * This call asks ALL instruments for their saturated wells and combines them.
     *
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> saturatedWellIndices() {
        // The TreeSet keeps the combined indices unique and sorted in ascending order.
        Set<Integer> result = new TreeSet<>();

        int wellOffset = 0;
        for(Project thisProject : projects)
        {
            Run thisRun = thisProject.experiment().get().run().get();
            for(Integer saturatedWellIndex : thisRun.acquisitions().get().saturatedWellIndices())
            {
                // Shifts each run's local indices into the global numbering. With runs of 96 and
                // 48 wells, local well 2 of the second run becomes 98.
                result.add(saturatedWellIndex+wellOffset);
            }
            wellOffset+=thisRun.summary().get().wellCount().get();
        }
        return result;
    }

    @Override
    public Iterable<Acquisition> channelContents(Bean channel, AcquisitionIndex index) {
        // Only merged channels can be routed. Any other channel bean falls through to the empty
        // result.
        if(channel instanceof FusionChannelBean)
        {
            int wellOffset = 0;
            for(Project thisProject : projects)
            {
                Run thisRun = thisProject.experiment().get().run().get();
                // we want to return content if two criteria apply: 1st, that the channel project agrees with the thisProject, 2nd that the index agrees with this wellOffset+wellCount;
                // if one does apply and the other doesn't then we've gone too far


                if(index.getWellIndex()< wellOffset+thisRun.summary().get().wellCount().get()
                        && ((FusionChannelBean)channel).projects().contains(thisProject))
                {
                    // A run is chosen only when the index falls before that run's end and the
                    // channel lists the run's project.
                    int thisWellOffsetRelativeIndex = index.getWellIndex()-wellOffset;
                    // If the index lies in one run's range but the channel does not list that
                    // run's project, the walk moves on. A later run the channel does list then
                    // gives a negative relative index, and this check turns that into an empty
                    // result.
                    if(thisWellOffsetRelativeIndex<thisRun.summary().get().wellCount().get()
                            && thisWellOffsetRelativeIndex>=0)
                    {
                        // Delegates with the channel as the run itself knows it, unwrapped from
                        // the fusion bean, together with the local well index.
                        return thisRun.acquisitions().get().channelContents
                                (
                                    ((FusionChannelBean)channel).channelWithinRun(),
                                        new AcquisitionIndex(
                                                index.getWellIndex()-wellOffset,
                                                index.getPhaseIndex(),
                                                index.getStageIndex(),
                                                index.getState()
                                        )
                                );
                    }
                    else
                    {
                        //outside of this acquisition's scope
                        return Collections.unmodifiableList(
                                new LinkedList<Acquisition>()
                        );
                    }
                }
                // Runs that are passed over still add their well count, so later offsets stay
                // correct.
                wellOffset+= thisRun.summary().get().wellCount().get();
            }
        }

         //invalid
         return Collections.unmodifiableList(
                 new LinkedList<Acquisition>()
         );
    }

    @Override
    public Prop<CList<Bean>> channels() {
        return channels;
    }
}
