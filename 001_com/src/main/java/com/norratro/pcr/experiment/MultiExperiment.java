package com.norratro.pcr.experiment;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;

/**
 * An Experiment with a list of Experiments
 */
public interface MultiExperiment extends Experiment
{
    /**
     * The experiments held by this multi-experiment.
     */
    public Prop<CList<Experiment>> experiments();
}
