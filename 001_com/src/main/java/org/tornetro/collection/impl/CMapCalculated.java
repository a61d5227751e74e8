/*
 * Presents a Calculation's map result as a read-only map that is itself a changeable. It listens
 * to each source, a source change only invalidates the cache, and core recalculates on the next
 * read. AbstractMap builds its other read operations on entrySet, so those also go through core.
 * AbstractMap's put and the overridden replace both throw.
 */
package org.tornetro.collection.impl;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CMap;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.ChangeableFeatures;
import org.tornetro.properties.change.impl.ChangeDefault;
import org.tornetro.properties.change.impl.ChangeableFeaturesDefault;
import org.tornetro.properties.change.impl.InternalChangeImplementation;
import org.tornetro.system.Props;

/**
 * Read-only {@link CMap} whose contents come from a calculation. The result is cached and
 * recalculated on the first read after any source changes.
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public class CMapCalculated<K, V> extends AbstractMap<K, V> implements CMap<K, V> {

	private final Calculation<Map<K, V>> calculation;
	private final ChangeableFeatures features;
	private Map<K, V> core;
	private boolean cacheValid = false;

	/**
	 * @param calculation gives the contents
	 */
	public CMapCalculated(Calculation<Map<K, V>> calculation) {
		this.calculation = calculation;
		// Runs on a source change. It only marks the cache stale, so the calculation is deferred
		// to the next read.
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
	 * @return the current contents, recalculated if needed
	 */
	private Map<K, V> core() {
		Props.getPropSystem().getChangeSystem().prepareRead(this);
		try {
			// If the calculation throws or returns null, the finally block still concludes the
			// read, and cacheValid stays false so the next read retries.
			if (!cacheValid) {
				Map<K, V> newCore = calculation.calculate();
				if (newCore == null) {
					throw new NullPointerException("Null map returned by calculation");
				}
				// Copied into a LinkedHashMap to keep the calculation's iteration order. It is
				// wrapped unmodifiable so the entry set handed out cannot alter the cache.
				core = Collections.unmodifiableMap(new LinkedHashMap<K, V>(newCore));
				cacheValid = true;
			}
			return core;
		} finally {
			Props.getPropSystem().getChangeSystem().concludeRead(this);
		}
	}

	@Override
	public V get(Object key) {
		return core().get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return core().containsKey(key);
	}

	@Override
	public int size() {
		return core().size();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		// The returned set views the current snapshot. After a recalculation core is a new map, so
		// a set obtained earlier keeps showing the old contents.
		return core().entrySet();
	}

	@Override
	public void replace(Map<? extends K, ? extends V> m) {
		throw new UnsupportedOperationException("Can't replace contents of " + CMapCalculated.class.getName());
	}
}
