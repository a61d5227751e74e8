/*
 * Presents the result of a Calculation as a read-only list that is itself a changeable. The
 * constructor subscribes it to every source, and a source change only marks the cached copy stale;
 * the next get or size then recalculates. Each read is bracketed by the change system's
 * prepareRead and concludeRead, and each start must be matched by exactly one conclusion, whether
 * it succeeds or throws.
 */
package org.tornetro.collection.impl;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.ChangeableFeatures;
import org.tornetro.properties.change.impl.ChangeDefault;
import org.tornetro.properties.change.impl.ChangeableFeaturesDefault;
import org.tornetro.properties.change.impl.InternalChangeImplementation;
import org.tornetro.system.Props;

/**
 * Read-only {@link CList} whose contents come from a calculation. The result is cached and
 * recalculated on the first read after any source changes.
 * 
 * @param <E> the element type
 */
public class CListCalculated<E> extends AbstractList<E> implements CList<E> {

	private final Calculation<List<E>> calculation;
	private final ChangeableFeatures features;
	private List<E> core;
	private boolean cacheValid = false;

	/**
	 * @param calculation gives the contents
	 */
	public CListCalculated(Calculation<List<E>> calculation) {
		this.calculation = calculation;
		// Runs when a source changes. It only drops the cache, so the calculation never runs while
		// changes propagate, only lazily on a later read.
		features = new ChangeableFeaturesDefault(new InternalChangeImplementation() {
			@Override
			public Change internalChange(Changeable changeable, Change change,
					List<Changeable> upstream, Map<Changeable, Change> upstreamChanges) {
				cacheValid = false;
				return ChangeDefault.instance(false, false);
			}
		}, this);
		for (Changeable source : calculation.getSources()) {
			source.features().addChangeableListener(this);
		}
	}

	@Override
	public ChangeableFeatures features() {
		return features;
	}

	/**
	 * Opens the read and refreshes a stale cache. Callers call this before their try block, so on
	 * failure it must conclude the read itself before rethrowing.
	 */
	private void start() {
		Props.getPropSystem().getChangeSystem().prepareRead(this);
		if (!cacheValid) {
			try {
				List<E> newCore = calculation.calculate();
				// A null result leaves cacheValid false, so the next read runs the calculation
				// again.
				if (newCore == null) {
					throw new NullPointerException("Null list returned by calculation");
				}
				core = new ArrayList<E>(newCore);
				cacheValid = true;
			} catch (RuntimeException e) {
				Props.getPropSystem().getChangeSystem().concludeRead(this);
				throw e;
			}
		}
	}

	private void end() {
		Props.getPropSystem().getChangeSystem().concludeRead(this);
	}

	@Override
	public E get(int index) {
		start();
		try {
			return core.get(index);
		} finally {
			end();
		}
	}

	@Override
	public int size() {
		start();
		try {
			return core.size();
		} finally {
			end();
		}
	}

	@Override
	public void replace(Iterable<E> newContents) {
		throw new UnsupportedOperationException("Can't replace contents of " + CListCalculated.class.getName());
	}

	/**
	 * Throws even for an empty collection, where the inherited version would just return false.
	 */
	@Override
	public boolean addAll(Collection<? extends E> c) {
		throw new UnsupportedOperationException("Can't add to " + CListCalculated.class.getName());
	}
}
