/*
 * Wraps a plain map so reads are bracketed by prepareRead and concludeRead, and writes by
 * prepareChange and concludeChange. changed propagates a change when the contents actually differ.
 * Values, not keys, are reported to a ContentsListener as they enter and leave. The key, value and
 * entry views are unmodifiable, so every write passes through put, remove, putAll, clear or
 * replace and is seen by the change system.
 */
package org.tornetro.collection.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornetro.collection.CMap;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.ChangeableFeatures;
import org.tornetro.properties.change.impl.ChangeDefault;
import org.tornetro.properties.change.impl.ChangeableFeaturesDefault;
import org.tornetro.properties.change.impl.InternalChangeImplementation;
import org.tornetro.system.ChangeSystem;
import org.tornetro.system.Props;

/**
 * {@link CMap} over another {@link Map}; a change of the map or of a changeable value is a
 * change of the map. Its key, value and entry views are read-only.
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public class CMapDefault<K, V> implements CMap<K, V> {

	private final Map<K, V> core;
	private final ContentsListener contents = new ContentsListener(this);
	private final ChangeableFeatures features = new ChangeableFeaturesDefault(new InternalChangeImplementation() {
		@Override
		public Change internalChange(Changeable changeable, Change change,
				List<Changeable> upstream, Map<Changeable, Change> upstreamChanges) {
			return ChangeDefault.instance(false, true);
		}
	}, this);

	/**
	 * Create an empty map
	 */
	public CMapDefault() {
		// HashMap has no fixed iteration order, whereas create uses a LinkedHashMap to keep the
		// given map's order.
		this(new HashMap<K, V>());
	}

	/**
	 * @param core the map holding the contents; it must be changed only through this map
	 */
	public CMapDefault(Map<K, V> core) {
		this.core = core;
		// Only values are registered, since keys are not tracked as changeables here.
		for (V v : core.values()) {
			contents.added(v);
		}
	}

	/**
	 * @param contents initial contents, copied
	 * @return a new map
	 */
	public static <K, V> CMapDefault<K, V> create(Map<? extends K, ? extends V> contents) {
		return new CMapDefault<K, V>(new LinkedHashMap<K, V>(contents));
	}

	@Override
	public ChangeableFeatures features() {
		return features;
	}

	private static ChangeSystem changes() {
		return Props.getPropSystem().getChangeSystem();
	}

	private void changed() {
		changes().propagateChange(this, ChangeDefault.instance(true, false));
	}

	@Override
	public int size() {
		changes().prepareRead(this);
		try {
			return core.size();
		} finally {
			changes().concludeRead(this);
		}
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public boolean containsKey(Object key) {
		changes().prepareRead(this);
		try {
			return core.containsKey(key);
		} finally {
			changes().concludeRead(this);
		}
	}

	@Override
	public boolean containsValue(Object value) {
		changes().prepareRead(this);
		try {
			return core.containsValue(value);
		} finally {
			changes().concludeRead(this);
		}
	}

	@Override
	public V get(Object key) {
		changes().prepareRead(this);
		try {
			return core.get(key);
		} finally {
			changes().concludeRead(this);
		}
	}

	@Override
	public V put(K key, V value) {
		changes().prepareChange(this);
		try {
			// containsKey is asked first because put returns null both for a new key and for a key
			// mapped to null.
			boolean had = core.containsKey(key);
			V old = core.put(key, value);
			contents.removed(old);
			contents.added(value);
			// For example, putting the same instance under an existing key propagates nothing,
			// while a new key, even with a null value, always does.
			if (!had || old != value) {
				changed();
			}
			return old;
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public V remove(Object key) {
		changes().prepareChange(this);
		try {
			boolean had = core.containsKey(key);
			V old = core.remove(key);
			// Removing an absent key makes no change and registers nothing.
			if (had) {
				contents.removed(old);
				changed();
			}
			return old;
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		changes().prepareChange(this);
		try {
			// Each entry goes through put inside this outer bracket. Entries whose value is
			// already present by identity propagate nothing, and an empty map makes no change at
			// all.
			for (Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
				put(e.getKey(), e.getValue());
			}
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public void clear() {
		changes().prepareChange(this);
		try {
			// Clearing an empty map propagates nothing.
			if (!core.isEmpty()) {
				for (V v : core.values()) {
					contents.removed(v);
				}
				core.clear();
				changed();
			}
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public void replace(Map<? extends K, ? extends V> m) {
		changes().prepareChange(this);
		try {
			// Copied before clearing, so passing this map, or a view of it, still supplies the old
			// mappings.
			Map<K, V> copy = new LinkedHashMap<K, V>(m);
			for (V v : core.values()) {
				contents.removed(v);
			}
			core.clear();
			core.putAll(copy);
			for (V v : core.values()) {
				contents.added(v);
			}
			// Propagates even when the new contents equal the old or are empty.
			changed();
		} finally {
			changes().concludeChange(this);
		}
	}

	@Override
	public Set<K> keySet() {
		return Collections.unmodifiableSet(core.keySet());
	}

	@Override
	public Collection<V> values() {
		return Collections.unmodifiableCollection(core.values());
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		// Built from an unmodifiable map, so Entry.setValue is blocked as well as removal.
		return Collections.unmodifiableMap(core).entrySet();
	}

	@Override
	public boolean equals(Object o) {
		changes().prepareRead(this);
		try {
			// Delegating keeps the Map contract: this map equals any map with the same mappings.
			return core.equals(o);
		} finally {
			changes().concludeRead(this);
		}
	}

	@Override
	public int hashCode() {
		changes().prepareRead(this);
		try {
			return core.hashCode();
		} finally {
			changes().concludeRead(this);
		}
	}

	@Override
	public String toString() {
		return core.toString();
	}
}
