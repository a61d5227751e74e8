package org.tornetro.graph.generic.scatter;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.properties.change.Changeable;

/**
 * A calculation to supply a list of series for ScatterGraph
 * 
 *
 */
public abstract class ScatterDataCalculation implements Calculation<List<ScatterData>> {

	/**
	 * @param changables objects that this calculation must listen to changes for
	 */
	public ScatterDataCalculation(Changeable... changables) {
		// An identity set compares sources by reference, so distinct objects that are equal() are
		// each kept, and passing one object twice adds it once.
		Set<Changeable> set = new IdentityHashSet<Changeable>();
		for(Changeable changable : changables) {
			set.add(changable);
		}
		// The set is wrapped unmodifiable so callers of getSources cannot change what is listened
		// to.
		this.srcSet = Collections.unmodifiableSet(set);
	}
	
	/**
	 * Set of all Changeable objects that this calculation must listen to changes for
	 */
	private Set<Changeable> srcSet;
	
	@Override
	public Set<? extends Changeable> getSources() {
		return srcSet;
	}
	
}
