package org.tornetro.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.CalculatedProp;
import org.tornetro.properties.change.Changeable;

/**
 * {@link Calculation} on a fixed set of sources given to its constructor;
 * subclasses give {@link #calculate()}
 *
 * @param <T> result type
 */
public abstract class SimpleCalculation<T> implements Calculation<T>
{
	private final Set<Changeable> sources;

	/**
	 * @param sources the {@link Changeable}s whose changes make the result be calculated again
	 */
	public SimpleCalculation(Changeable... sources)
	{
		// Sources are compared by identity rather than equals. The same object given twice is kept
		// once.
		Set<Changeable> set = Collections.newSetFromMap(new IdentityHashMap<Changeable, Boolean>());
		Collections.addAll(set, sources);
		// Unmodifiable, so callers of getSources cannot change the sources after construction.
		this.sources = Collections.unmodifiableSet(set);
	}

	@Override
	public Set<? extends Changeable> getSources()
	{
		return sources;
	}

	/**
	 * @param name name of the prop
	 * @param calculation calculation giving its value
	 * @return prop holding the result of the calculation
	 */
	public static Prop<Boolean> calculateBoolean(String name, SimpleCalculation<Boolean> calculation)
	{
		// Shorthand for calculate with Boolean.class as the result type.
		return calculate(Boolean.class, name, calculation);
	}

	/**
	 * @param clazz result type
	 * @param name name of the prop
	 * @param calculation calculation giving its value
	 * @return prop holding the result of the calculation
	 */
	public static <T> Prop<T> calculate(Class<T> clazz, String name, SimpleCalculation<T> calculation)
	{
		return new CalculatedProp<T>(PropName.create(clazz, name), calculation);
	}
}
