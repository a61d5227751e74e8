package org.tornetro.graph.scatter;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.properties.change.Changeable;

/**
 * {@link ScatterDataCalculation} is a superclass for
 * calculations that produce a list of {@link ScatterData}
 * <p>
 * As a {@link ScatterData} is immutable, stored
 * {@link ScatterData} can be totally regenerated with
 * new calculated values.
 */
public abstract class ScatterDataCalculation implements
		Calculation<List<ScatterData>>
{
	/** Set of all potential sources */
	private Set<Changeable> srcSet;
	
	/**
	 * One or more sources can be provided, representing
	 * source values that the {@link ScatterData} generated
	 * depends on.
	 * 
	 * @param srcs any sources that the calculation will depend on
	 */
	public ScatterDataCalculation(Changeable... srcs)
	{
		// The identity set compares sources by reference. Passing the same object twice keeps one
		// entry, and passing no sources gives an empty set.
		Set<Changeable> tmp = new IdentityHashSet<Changeable>();
		for (Changeable c : srcs)
		{
			tmp.add(c);
		}
		// The unmodifiable view stops callers of getSources from changing the dependency set after
		// construction.
		srcSet = Collections.unmodifiableSet(tmp);
	}
	
	public Set<? extends Changeable> getSources()
	{
		return srcSet;
	}
}
