package com.norratro.pcr.view.analysis.fsodyecal;

import com.norratro.pcr.wells.Well;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;

/**
 * Builds the list of sample names for the well combo: the default entry first, then "all " plus
 * each distinct name, sorted.
 */
class uniqueSampleNames implements Calculation<List<String>> {
    private Prop<CList<Well>> wells;
    public static final String DEFAULT_STRING = "(manual selection)";
    public static final String PREFIX = "all ";

    public uniqueSampleNames(Prop<CList<Well>> wells) {
        this.wells = wells;
    }

    /**
     * Get the {@link Changeable} sources that can change
     * the inputs to this calculation in such a way that
     * a new result needs to calculated.
     * <p>
     * This is the wells property passed in
     * at construction.
     *
     * @return Sources of {@link org.tornetro.properties.change.Changed} events that should cause
     * this calculation to be re-done
     */
    @Override
    public Set<? extends Changeable> getSources() {
        Set<Changeable> allSources = new HashSet<Changeable>();
        allSources.add(wells);
        return allSources;
    }

    /**
     * Calculate the result using the current inputs
     *
     * @return result calculated
     */
    @Override
    public List<String> calculate() {
        // The TreeSet drops repeated names and sorts them, so wells sharing a sample give one
        // entry.
        Set<String> nameSet = new TreeSet<String>();

        if ((wells != null) && (wells.get() != null)) {
            for (Well well : wells.get()) {
                if ((well != null) && (well.sample() != null) && (well.sample().get() != null) &&
                        (well.sample().get().name() != null) && (well.sample().get().name().get() != null)) {
                    // Example: samples "B", "A" and "A" give ["(manual selection)", "all A", "all
                    // B"].
                    nameSet.add(PREFIX + well.sample().get().name().get());
                }
            }
        }
        // The list always has at least the default entry, even when there are no wells.
        List<String> nameList = new ArrayList<String>(nameSet.size());
        nameList.add(DEFAULT_STRING);
        nameList.addAll(nameSet);
        return nameList;
    }
}
