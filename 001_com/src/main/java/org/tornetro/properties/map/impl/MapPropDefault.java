package org.tornetro.properties.map.impl;

import java.util.Map;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CMapCalculated;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.changeable.impl.ChangeablePropDefault;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;

/**
 * Makes props of {@link CMap}s
 */
public final class MapPropDefault {

	/**
	 * Holds only static factories.
	 */
	private MapPropDefault() {
	}

	/**
	 * @param keyClass class of keys
	 * @param valueClass class of values
	 * @param name name of prop
	 * @param calculation gives the contents
	 * @return a read-only prop of a map recalculated when a source changes
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <K, V> Prop<CMap<K, V>> calculated(Class<K> keyClass, Class<V> valueClass, String name,
			Calculation<Map<K, V>> calculation) {
		// The raw cast is needed because CMap.class cannot carry K and V. The read-only processor
		// leaves the calculation as the only source of contents.
		return new ChangeablePropDefault<CMap<K, V>>((PropName<CMap<K, V>>) (PropName) PropName.create(CMap.class, name),
				new CMapCalculated<K, V>(calculation), ReadOnlyProcessor.<CMap<K, V>>get());
	}
}
