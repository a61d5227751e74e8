package org.tornetro.properties.map.impl;

import java.util.NavigableMap;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CNavigableMap;
import org.tornetro.collection.impl.CNavigableMapCalculated;
import org.tornetro.collection.impl.CNavigableMapDefault;
import org.tornetro.name.PropName;
import org.tornetro.properties.impl.PropDefault;
import org.tornetro.properties.values.ValueProcessor;
import org.tornetro.properties.values.impl.AcceptProcessor;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;

/**
 * Prop of a {@link CNavigableMap}
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public class NavigableMapPropDefault<K, V> extends PropDefault<CNavigableMap<K, V>> {

	/**
	 * Shared by both factories; they differ only in the map held and the processor.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private NavigableMapPropDefault(String name, CNavigableMap<K, V> map, ValueProcessor<CNavigableMap<K, V>> processor) {
		// The raw cast is needed because CNavigableMap.class cannot carry K and V.
		super((PropName<CNavigableMap<K, V>>) (PropName) PropName.create(CNavigableMap.class, name), map, processor);
	}

	/**
	 * @param keyClass class of keys
	 * @param valueClass class of values (or of their elements)
	 * @param name name of prop
	 * @param calculation gives the contents
	 * @return a read-only prop of a map recalculated when a source changes
	 */
	public static <K extends Comparable<K>, V> NavigableMapPropDefault<K, V> calculated(Class<K> keyClass,
			Class<?> valueClass, String name, Calculation<NavigableMap<K, V>> calculation) {
		// Read-only: the contents come only from the calculation, and keys here must be
		// Comparable.
		return new NavigableMapPropDefault<K, V>(name, new CNavigableMapCalculated<K, V>(calculation),
				ReadOnlyProcessor.<CNavigableMap<K, V>>get());
	}

	/**
	 * @param keyClass class of keys
	 * @param valueClass class of values
	 * @param name name of prop
	 * @return a prop of a new empty map, whose contents can be changed
	 */
	public static <K, V> NavigableMapPropDefault<K, V> editable(Class<K> keyClass, Class<V> valueClass, String name) {
		// Every call makes its own empty map, so two props never share contents.
		return new NavigableMapPropDefault<K, V>(name, new CNavigableMapDefault<K, V>(),
				AcceptProcessor.<CNavigableMap<K, V>>get());
	}
}
