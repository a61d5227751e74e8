/*
 * Presents a read-only NavigableMap whose contents come from a Calculation, computed lazily and
 * cached until one of the calculation's sources reports a change. The constructor registers the
 * map as a listener on each source. The change hook only clears cacheValid, and the next read
 * through start() recomputes the map and wraps it in an unmodifiable view. Each read method
 * brackets its work between start() and end(), which ask the shared change system to prepare and
 * conclude a read on this map. Key, value and entry views are wrapped in shell classes that repeat
 * that bracketing on each call, while put, remove, putAll, replace and clear throw
 * UnsupportedOperationException.
 */
package org.tornetro.collection.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedMap;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CNavigableMap;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.ChangeableFeatures;
import org.tornetro.properties.change.impl.ChangeDefault;
import org.tornetro.properties.change.impl.ChangeableFeaturesDefault;
import org.tornetro.properties.change.impl.InternalChangeImplementation;
import org.tornetro.system.Props;

public class CNavigableMapCalculated<K extends Comparable<K>, V> implements
	CNavigableMap<K, V> {

	/**
	 * Built in the constructor around a hook that invalidates the cache, and returned unchanged by
	 * features().
	 */
	private ChangeableFeatures features;
	@Override
	public ChangeableFeatures features() {
		return features;
	}
	
	/**
	 * Source of the map's contents; its sources are listened to, and calculate() is called from
	 * start() whenever cacheValid is false.
	 */
	private Calculation<NavigableMap<K, V>> calculation;
	
	
	/**
	 * Unmodifiable view of the last calculated map; null until the first read, and replaced
	 * wholesale on each recalculation rather than updated in place.
	 */
	private NavigableMap<K, V> core;
	
	/**
	 * A boolean that is 
	 * true when {@link #core} is up to date, false otherwise
	 */
	private boolean cacheValid = false;
	
	/**
	 * Only the calculation is stored and nothing is calculated here, so the first read pays for
	 * the first calculation.
	 */
	public CNavigableMapCalculated(
		final Calculation<NavigableMap<K, V>> calculation) {
		this.calculation = calculation;
		
		// Create features that mark us as invalid when changed
		features = new ChangeableFeaturesDefault(
		new InternalChangeImplementation() {

			@Override
			public Change internalChange(Changeable changeable, Change cause,
					List<Changeable> derivedFrom,
					Map<Changeable, Change> explicitCauses) {
				// A change from any source lands here; clearing the flag defers the recalculation
				// to the next read instead of doing it while the change is handled.
				cacheValid = false;
				return ChangeDefault.instance(false, false);
			}
			
		}
		, this);
		
		// Listen to any sources
		for (Changeable source : calculation.getSources()) {
			// Registering this map is what routes each source's changes to internalChange above;
			// the source list is read only here, so sources are registered once, at construction.
			source.features().addChangeableListener(this);
		}
		
	}
	
	/**
	 * If the read lock can be obtained, then this prepares us to read,
	 * recalculating the core if necessary.
	 * Any other methods that use {@link #core} must be within a 
	 * start/end pair.
	 */
	private void start() {
		// Prepare for a read
		Props.getPropSystem().getChangeSystem().prepareRead(this);
		// Example: after a source change sets cacheValid to false, the next size() call
		// recalculates here, and further reads reuse core until another change arrives.
		if (!cacheValid) {
			NavigableMap<K, V> newCore = calculation.calculate();
			if (newCore == null) {
				// Throwing before core and cacheValid are touched leaves the old core in place and
				// the flag false, so the next read tries the calculation again; callers still run
				// end() through their finally blocks.
				throw new NullPointerException("Null list returned by calculation");
			}
			// Wrapping means views taken from core, including entry setValue, reject mutation, so
			// callers cannot alter the cached map through this object.
			core = Collections.unmodifiableNavigableMap(newCore);
			cacheValid = true;
		}
	}
	
	/**
	 * This releases the read lock that {@link #start()} obtained
	 */
	private void end() {
		// Must pair with every prepareRead; callers put it in a finally block so it runs even if
		// start() or the delegated call throws.
		Props.getPropSystem().getChangeSystem().concludeRead(this);
	}
	
	@Override
	public boolean isEmpty() {
		// start() sits inside the try, so end() runs even when the calculation fails; each read
		// method below repeats the same pattern.
		try {
			start();
			return core.isEmpty();
		} finally {end();}
	}

	@Override
	public int size() {
		try {
			start();
			return core.size();
		} finally {end();}
	}

	@Override
	public boolean containsKey(Object key) {
		try {
			start();
			return core.containsKey(key);
		} finally {end();}
	}

	@Override
	public boolean containsValue(Object value) {
		try {
			start();
			return core.containsValue(value);
		} finally {end();}
	}

	@Override
	public V get(Object key) {
		try {
			start();
			return core.get(key);
		} finally {end();}
	}

	/**
	 * Set implementation that triggers read start/end
	 */
	private class SetShell<T> extends CollectionShell<T> implements Set<T> {
		private SetShell(Set<T> coreSet) {
			// The set is already wrapped here, so the two-argument constructor is told to use it
			// as is rather than wrap it a second time.
			super(Collections.unmodifiableSet(coreSet), true);
		}
	}
	
	/**
	 * Collection implementation that triggers read start/end
	 */
	private class CollectionShell<T> implements Collection<T> {
		/**
		 * Holds the view of core as it was when the shell was made; a later recalculation replaces
		 * core but not this reference, so the shell keeps reading the earlier map.
		 */
		private final Collection<T> coreCollection;
		
		private CollectionShell(Collection<T> coreCollection) {
			this.coreCollection = Collections.unmodifiableCollection(coreCollection);
		}
		
		/**
		 * Creates a shell around a collection believed to be unmodifiable
		 * 
		 * @param trustUnmodifiable true to use the collection as it is
		 */
		private CollectionShell(Collection<T> coreCollection, boolean trustUnmodifiable) {
			// With trustUnmodifiable false, this behaves the same as the one-argument constructor.
			this.coreCollection = trustUnmodifiable ? coreCollection :
				Collections.unmodifiableCollection(coreCollection);
		}
		
		@Override
		public Iterator<T> iterator() {
			// Shell methods bracket the read but do not call start(), so they never trigger a
			// recalculation.
			Props.getPropSystem().getChangeSystem().prepareRead(CNavigableMapCalculated.this);
			try {
				// The iterator is wrapped so that each hasNext and next call is bracketed as well,
				// not just its creation.
				return new IteratorShell<T>(coreCollection.iterator());
			} finally {
				Props.getPropSystem().getChangeSystem().concludeRead(CNavigableMapCalculated.this);
			}
		}

		@Override
		public boolean contains(Object o) {
			Props.getPropSystem().getChangeSystem().prepareRead(CNavigableMapCalculated.this);
			try {
				return coreCollection.contains(o);
			} finally {
				Props.getPropSystem().getChangeSystem().concludeRead(CNavigableMapCalculated.this);
			}
		}

		@Override
		public boolean containsAll(Collection<?> c) {
			Props.getPropSystem().getChangeSystem().prepareRead(CNavigableMapCalculated.this);
			try {
				return coreCollection.containsAll(c);
			} finally {
				Props.getPropSystem().getChangeSystem().concludeRead(CNavigableMapCalculated.this);
			}
		}
		
		@Override
		public boolean equals(Object obj) {
			Props.getPropSystem().getChangeSystem().prepareRead(CNavigableMapCalculated.this);
			try {
				return coreCollection.equals(obj);
			} finally {
				Props.getPropSystem().getChangeSystem().concludeRead(CNavigableMapCalculated.this);
			}
		}

		@Override
		public int hashCode() {
			Props.getPropSystem().getChangeSystem().prepareRead(CNavigableMapCalculated.this);
			try {
				return coreCollection.hashCode();
			} finally {
				Props.getPropSystem().getChangeSystem().concludeRead(CNavigableMapCalculated.this);
			}
		}

		@Override
		public boolean isEmpty() {
			Props.getPropSystem().getChangeSystem().prepareRead(CNavigableMapCalculated.this);
			try {
				return coreCollection.isEmpty();
			} finally {
				Props.getPropSystem().getChangeSystem().concludeRead(CNavigableMapCalculated.this);
			}
		}

		@Override
		public int size() {
			Props.getPropSystem().getChangeSystem().prepareRead(CNavigableMapCalculated.this);
			try {
				return coreCollection.size();
			} finally {
				Props.getPropSystem().getChangeSystem().concludeRead(CNavigableMapCalculated.this);
			}
		}

		@Override
		public Object[] toArray() {
			Props.getPropSystem().getChangeSystem().prepareRead(CNavigableMapCalculated.this);
			try {
				return coreCollection.toArray();
			} finally {
				Props.getPropSystem().getChangeSystem().concludeRead(CNavigableMapCalculated.this);
			}
		}

		@Override
		public <S> S[] toArray(S[] a) {
			Props.getPropSystem().getChangeSystem().prepareRead(CNavigableMapCalculated.this);
			try {
				return coreCollection.toArray(a);
			} finally {
				Props.getPropSystem().getChangeSystem().concludeRead(CNavigableMapCalculated.this);
			}
		}
		
		// Unsupported operations.  Should be thrown by coreCollection anyway...
		// ...but in the unforseen case they aren't, we still are OK
		
		@Override
		public boolean remove(Object o) {
			return coreCollection.remove(o);
		}

		@Override
		public boolean removeAll(Collection<?> c) {
			return coreCollection.removeAll(c);
		}

		@Override
		public boolean retainAll(Collection<?> c) {
			return coreCollection.retainAll(c);
		}

		@Override
		public boolean add(T e) {
			return coreCollection.add(e);
		}

		@Override
		public boolean addAll(Collection<? extends T> c) {
			return coreCollection.addAll(c);
		}

		@Override
		public void clear() {
			coreCollection.clear();
		}
	}
	
	/**
	 * Iterator implementation that triggers read start/end
	 */
	private class IteratorShell<T> implements Iterator<T> {
		private final Iterator<T> it;
		
		private IteratorShell(Iterator<T> it) {
			this.it = it;
		}
		
		// Unsupported operation.  Should be thrown by iterator anyway...
		// ...but in the unforseen case it isn't, we still are OK
		@Override
		public void remove() {
			// Thrown unconditionally and without a read bracket, since nothing is read.
			throw new UnsupportedOperationException("Cannot remove from CMapCalculated-derived iterators");
		}
		
		@Override
		public boolean equals(Object obj) {
			Props.getPropSystem().getChangeSystem().prepareRead(CNavigableMapCalculated.this);
			try {
				return it.equals(obj);
			} finally {
				Props.getPropSystem().getChangeSystem().concludeRead(CNavigableMapCalculated.this);
			}
		}

		@Override
		public int hashCode() {
			Props.getPropSystem().getChangeSystem().prepareRead(CNavigableMapCalculated.this);
			try {
				return it.hashCode();
			} finally {
				Props.getPropSystem().getChangeSystem().concludeRead(CNavigableMapCalculated.this);
			}
		}

		@Override
		public boolean hasNext() {
			Props.getPropSystem().getChangeSystem().prepareRead(CNavigableMapCalculated.this);
			try {
				return it.hasNext();
			} finally {
				Props.getPropSystem().getChangeSystem().concludeRead(CNavigableMapCalculated.this);
			}
		}

		@Override
		public T next() {
			Props.getPropSystem().getChangeSystem().prepareRead(CNavigableMapCalculated.this);
			try {
				return it.next();
			} finally {
				Props.getPropSystem().getChangeSystem().concludeRead(CNavigableMapCalculated.this);
			}
		}

		@Override
		public String toString() {
			Props.getPropSystem().getChangeSystem().prepareRead(CNavigableMapCalculated.this);
			try {
				return it.toString();
			} finally {
				Props.getPropSystem().getChangeSystem().concludeRead(CNavigableMapCalculated.this);
			}
		}
		
		
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		try {
			start();
			// The returned set outlives this call's read bracket, which is why SetShell brackets
			// each of its own operations.
			return new SetShell<>(core.entrySet()); 
		} finally {end();}
	}

	@Override
	public Set<K> keySet() {
		try {
			start();
			return new SetShell<K>(core.keySet()); 
		} finally {end();}
	}

	@Override
	public Collection<V> values() {
		try {
			start();
			// values() is not a Set, so it gets the plain CollectionShell, which wraps the values
			// view again in an unmodifiable collection.
			return new CollectionShell<V>(core.values());
		} finally {end();}
	}

	private void throwUnsupported(String action) {
		// Example: throwUnsupported("clear") throws with a message made of "Can't clear " followed
		// by this class's fully qualified name.
		throw new UnsupportedOperationException("Can't " + action + " " + CNavigableMapCalculated.class.getName());
	}
	
	@Override
	public void clear() {
		throwUnsupported("clear");
	}

	@Override
	public void replace(Map<? extends K, ? extends V> m) {
		throwUnsupported("replace");
	}

	@Override
	public V put(K key, V value) {
		// put and remove build their messages directly instead of going through throwUnsupported.
		throw new UnsupportedOperationException("Can't put into " + CNavigableMapCalculated.class.getName());
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		throwUnsupported("putAll");
	}

	@Override
	public V remove(Object key) {
		throw new UnsupportedOperationException("Can't remove from " + CNavigableMapCalculated.class.getName());
	}

	@Override
	public Entry<K, V> lowerEntry(K key) {
		try {
			start();
			return core.lowerEntry(key);
		} finally {end();}
	}



	@Override
	public K lowerKey(K key) {
		try {
			start();
			return core.lowerKey(key);
		} finally {end();}
	}



	@Override
	public Entry<K, V> floorEntry(K key) {
		try {
			start();
			return core.floorEntry(key);
		} finally {end();}
	}



	@Override
	public K floorKey(K key) {
		try {
			start();
			return core.floorKey(key);
		} finally {end();}
	}



	@Override
	public Entry<K, V> ceilingEntry(K key) {
		try {
			start();
			return core.ceilingEntry(key);
		} finally {end();}
	}



	@Override
	public K ceilingKey(K key) {
		try {
			start();
			return core.ceilingKey(key);
		} finally {end();}
	}



	@Override
	public Entry<K, V> higherEntry(K key) {
		try {
			start();
			return core.higherEntry(key);
		} finally {end();}
	}



	@Override
	public K higherKey(K key) {
		try {
			start();
			return core.higherKey(key);
		} finally {end();}
	}



	@Override
	public Entry<K, V> firstEntry() {
		try {
			start();
			return core.firstEntry();
		} finally {end();}
	}



	@Override
	public Entry<K, V> lastEntry() {
		try {
			start();
			return core.lastEntry();
		} finally {end();}
	}



	@Override
	public Entry<K, V> pollFirstEntry() {
		// Returns null on an empty map without reaching the remove call.
		if (isEmpty()) return null;
		Entry<K, V> first = firstEntry();
		this.remove(first.getKey());
		return first;
	}



	@Override
	public Entry<K, V> pollLastEntry() {
		if (isEmpty()) return null;
		Entry<K, V> last = lastEntry();
		this.remove(last.getKey());
		return last;
	}

	@Override
	public NavigableMap<K, V> descendingMap() {
		try {
			start();
			// Unlike the key and entry views, the navigable views are returned as plain
			// unmodifiable wrappers without a shell, so reads on them are not bracketed by the
			// change system, and like the shells they stay on the map calculated at this call.
			return Collections.unmodifiableNavigableMap(core.descendingMap());
		} finally {end();}
	}



	@Override
	public NavigableSet<K> navigableKeySet() {
		try {
			start();
			return Collections.unmodifiableNavigableSet(core.navigableKeySet());
		} finally {end();}
	}



	@Override
	public NavigableSet<K> descendingKeySet() {
		try {
			start();
			return Collections.unmodifiableNavigableSet(core.descendingKeySet());
		} finally {end();}
	}



	@Override
	public NavigableMap<K, V> subMap(K fromKey, boolean fromInclusive,
			K toKey, boolean toInclusive) {
		try {
			start();
			return Collections.unmodifiableNavigableMap(
				core.subMap(fromKey, fromInclusive, toKey, toInclusive));
		} finally {end();}
	}



	@Override
	public NavigableMap<K, V> headMap(K toKey, boolean inclusive) {
		try {
			start();
			return Collections.unmodifiableNavigableMap(
			core.headMap(toKey, inclusive));
		} finally {end();}
	}



	@Override
	public NavigableMap<K, V> tailMap(K fromKey, boolean inclusive) {
		try {
			start();
			return Collections.unmodifiableNavigableMap(
			core.tailMap(fromKey, inclusive));
		} finally {end();}
	}

	@Override
	public SortedMap<K, V> subMap(K fromKey, K toKey) {
		try {
			start();
			// The two-argument variants use unmodifiableSortedMap because core's subMap, headMap
			// and tailMap without inclusive flags are typed as SortedMap.
			return Collections.unmodifiableSortedMap(
			core.subMap(fromKey, toKey));
		} finally {end();}
	}



	@Override
	public SortedMap<K, V> headMap(K toKey) {
		try {
			start();
			return Collections.unmodifiableSortedMap(
			core.headMap(toKey));
		} finally {end();}
	}



	@Override
	public SortedMap<K, V> tailMap(K fromKey) {
		try {
			start();
			return Collections.unmodifiableSortedMap(
			core.tailMap(fromKey));
		} finally {end();}
	}



	@Override
	public Comparator<? super K> comparator() {
		// Null is NavigableMap's signal for natural key ordering, matching the Comparable bound on
		// K; the core's own comparator is not consulted.
		return null;
	}



	@Override
	public K firstKey() {
		try {
			start();
			// Unlike firstEntry(), which returns null, firstKey() on an empty core throws
			// NoSuchElementException, as NavigableMap specifies.
			return core.firstKey();
		} finally {end();}
	}



	@Override
	public K lastKey() {
		try {
			start();
			return core.lastKey();
		} finally {end();}
	}
	
	
}
