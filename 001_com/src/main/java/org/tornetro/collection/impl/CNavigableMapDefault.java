/*
 * Gives a change-tracked map kept sorted by key in a TreeMap the lookups of NavigableMap. Writes
 * go through the superclass, which holds the same TreeMap, while reads here go through an
 * unmodifiable view of it. Point lookups, first/last entries and first/last keys are each
 * bracketed by the change system's prepareRead and concludeRead. Range, descending and key-set
 * views are returned live without that bracketing, and both poll methods refuse to remove.
 */
package org.tornetro.collection.impl;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.tornetro.collection.CNavigableMap;
import org.tornetro.system.Props;

/**
 * {@link CNavigableMap} over a {@link TreeMap}; changes go through {@link CMapDefault}, and
 * the navigation views are read-only
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public class CNavigableMapDefault<K, V> extends CMapDefault<K, V> implements CNavigableMap<K, V> {

	private final NavigableMap<K, V> view;

	/**
	 * Create an empty map
	 */
	public CNavigableMapDefault() {
		// With no comparator given to the TreeMap, keys use their natural ordering, so
		// comparator() returns null.
		this(new TreeMap<K, V>());
	}

	/**
	 * The one TreeMap is both the superclass's store and the source of the view, so the view shows
	 * every change made through the superclass while refusing writes of its own.
	 */
	private CNavigableMapDefault(TreeMap<K, V> core) {
		super(core);
		this.view = Collections.unmodifiableNavigableMap(core);
	}

	/**
	 * The finally block ends the read even when the lookup throws, for example a null key under
	 * natural ordering or firstKey on an empty map.
	 */
	private <R> R read(Supplier<R> reader) {
		Props.getPropSystem().getChangeSystem().prepareRead(this);
		try {
			return reader.get();
		} finally {
			Props.getPropSystem().getChangeSystem().concludeRead(this);
		}
	}

	@Override
	public Map.Entry<K, V> lowerEntry(K key) {
		return read(() -> view.lowerEntry(key));
	}

	@Override
	public K lowerKey(K key) {
		return read(() -> view.lowerKey(key));
	}

	@Override
	public Map.Entry<K, V> floorEntry(K key) {
		return read(() -> view.floorEntry(key));
	}

	@Override
	public K floorKey(K key) {
		return read(() -> view.floorKey(key));
	}

	@Override
	public Map.Entry<K, V> ceilingEntry(K key) {
		return read(() -> view.ceilingEntry(key));
	}

	@Override
	public K ceilingKey(K key) {
		return read(() -> view.ceilingKey(key));
	}

	@Override
	public Map.Entry<K, V> higherEntry(K key) {
		return read(() -> view.higherEntry(key));
	}

	@Override
	public K higherKey(K key) {
		return read(() -> view.higherKey(key));
	}

	@Override
	public Map.Entry<K, V> firstEntry() {
		return read(() -> view.firstEntry());
	}

	@Override
	public Map.Entry<K, V> lastEntry() {
		return read(() -> view.lastEntry());
	}

	@Override
	public Map.Entry<K, V> pollFirstEntry() {
		// Always throws, so entries can leave only through remove.
		throw new UnsupportedOperationException("Use remove");
	}

	@Override
	public Map.Entry<K, V> pollLastEntry() {
		throw new UnsupportedOperationException("Use remove");
	}

	@Override
	public NavigableMap<K, V> descendingMap() {
		// The views below are live and unmodifiable; later reads through them are not bracketed by
		// read().
		return view.descendingMap();
	}

	@Override
	public NavigableSet<K> navigableKeySet() {
		return view.navigableKeySet();
	}

	@Override
	public NavigableSet<K> descendingKeySet() {
		return view.descendingKeySet();
	}

	@Override
	public NavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
		return view.subMap(fromKey, fromInclusive, toKey, toInclusive);
	}

	@Override
	public NavigableMap<K, V> headMap(K toKey, boolean inclusive) {
		return view.headMap(toKey, inclusive);
	}

	@Override
	public NavigableMap<K, V> tailMap(K fromKey, boolean inclusive) {
		return view.tailMap(fromKey, inclusive);
	}

	@Override
	public SortedMap<K, V> subMap(K fromKey, K toKey) {
		return view.subMap(fromKey, toKey);
	}

	@Override
	public SortedMap<K, V> headMap(K toKey) {
		return view.headMap(toKey);
	}

	@Override
	public SortedMap<K, V> tailMap(K fromKey) {
		return view.tailMap(fromKey);
	}

	@Override
	public Comparator<? super K> comparator() {
		return view.comparator();
	}

	@Override
	public K firstKey() {
		// On an empty map this throws NoSuchElementException, and read() still concludes the read.
		return read(() -> view.firstKey());
	}

	@Override
	public K lastKey() {
		return read(() -> view.lastKey());
	}
}
