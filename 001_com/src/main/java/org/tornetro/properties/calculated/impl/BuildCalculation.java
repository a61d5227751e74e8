package org.tornetro.properties.calculated.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.properties.change.Changeable;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

/**
 * Builds a {@link Calculation} from its sources and a {@link Source} of the result:
 * {@code BuildCalculation.on(a, b).returning(source)}
 */
public class BuildCalculation {

	private final Set<Changeable> sources;

	private BuildCalculation(Changeable... sources) {
		// The sources are copied when the builder is made, so later changes to the array have no
		// effect. The same unmodifiable set is shared by every calculation this builder returns.
		this.sources = Collections.unmodifiableSet(new IdentityHashSet<Changeable>(Arrays.asList(sources)));
	}

	/**
	 * @param sources the sources of the calculation
	 * @return a builder
	 */
	public static BuildCalculation on(Changeable... sources) {
		return new BuildCalculation(sources);
	}

	/**
	 * @param source gives the result; when it has no instance the result is null
	 * @return the calculation
	 */
	public <T> Calculation<T> returning(final Source<T> source) {
		return new Calculation<T>() {
			@Override
			public T calculate() {
				try {
					return source.get();
				} catch (NoInstanceAvailableException e) {
					// Other exceptions from the source are passed on.
					return null;
				}
			}

			@Override
			public Set<? extends Changeable> getSources() {
				return sources;
			}
		};
	}
}
