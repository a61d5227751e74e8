package org.tornetro.properties.calculated.impl;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;

/**
 * Calculates the value of a map for a key, both held in props (null when either is null or
 * the key is not in the map)
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public class MapLookupCalculation<K, V> implements Calculation<V> {

	private final Prop<? extends Map<? super K, ? extends V>> map;
	private final Prop<? extends K> key;

	private MapLookupCalculation(Prop<? extends Map<? super K, ? extends V>> map, Prop<? extends K> key) {
		this.map = map;
		this.key = key;
	}

	/**
	 * @param valueClass class of values
	 * @param map the map
	 * @param key the key
	 * @return a reference to a read-only prop of the value for the key
	 */
	public static <K, V> Reference<V> createRef(Class<V> valueClass, Prop<? extends Map<? super K, ? extends V>> map,
			Prop<? extends K> key) {
		// Every prop made here is named "lookup".
		return ReferenceDefault.create(new CalculatedProp<V>(PropName.create(valueClass, "lookup"),
				new MapLookupCalculation<K, V>(map, key)));
	}

	@Override
	public V calculate() {
		Map<? super K, ? extends V> m = map.get();
		K k = key.get();
		// A null key is never passed to the map. A missing key and a key mapped to null both give
		// null.
		return m == null || k == null ? null : m.get(k);
	}

	@Override
	public Set<? extends Changeable> getSources() {
		// Map and key are both sources, so a change to either invalidates the value.
		return new IdentityHashSet<Changeable>(Arrays.<Changeable>asList(map, key));
	}
}
