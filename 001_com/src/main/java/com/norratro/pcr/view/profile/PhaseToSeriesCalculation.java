/*
 * Turns a phase's stage list into scatter series for plotting, and reports the phase as its one
 * change source so a dependent graph can recalculate when the phase changes.
 */
package com.norratro.pcr.view.profile;

import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Stage;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.properties.change.Changeable;

public class PhaseToSeriesCalculation implements Calculation<List<ScatterData>> {
	private final Phase phase;

	private Set<Changeable> src;

	/**
	 * Create calculation
	 */
	public PhaseToSeriesCalculation(Phase p) {
		phase = p;
		// An identity set matches the source by reference; wrapping it unmodifiable keeps callers
		// from altering the source set.
		Set<Changeable> tmp = new IdentityHashSet<Changeable>();
		tmp.add(phase);
		src = Collections.unmodifiableSet(tmp);
	}

	@Override
	public Set<? extends Changeable> getSources() {
		return src;
	}

	@Override
	public List<ScatterData> calculate() {
		List<Stage> stages = phase.stages().get();
		// Start from the first stage's temperature, or 30 if there are no stages
		double startTemp = stages.size()>0 ? stages.get(0).temperature().get() : 30;
		return ProfileToSeriesCalculation.makeSeries(startTemp, stages, 0, -1, false);
	}	

}
