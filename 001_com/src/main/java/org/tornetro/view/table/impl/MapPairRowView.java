package org.tornetro.view.table.impl;

import java.util.Map;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PairTransformer;
import org.tornetro.transformer.Transformer;

/**
 * Read-only columns, one for each key of a list: each row has a map, and a
 * column shows the pair of its key and the row's value for it, made into one
 * object.
 * 
 * @param <K> type of key
 * @param <V> type of value
 * @param <R> type of row
 * @param <O> type shown
 */
public class MapPairRowView<K, V, R, O> extends MapRowView<K, V, R> {

	private final PairTransformer<? super K, ? super V, ? extends O> pair;

	/**
	 * @param shownClass class of the objects shown
	 * @param keys keys, one column each
	 * @param mapOf gives the map of a row
	 * @param pair makes the object shown from a key and its value
	 */
	public MapPairRowView(Class<O> shownClass, Prop<? extends CList<? extends K>> keys,
		Transformer<? super R, ? extends Map<? extends K, ? extends V>> mapOf,
		PairTransformer<? super K, ? super V, ? extends O> pair) {
		// Every column has the shown class, whatever the key.
		super(shownClass, keys, mapOf);
		this.pair = pair;
	}

	@Override
	public Object getColumn(R row, int col) {
		// A column with no key shows null and the pair transformer is not called.
		K key = key(col);
		// The transformer gets a null value when the row has no map or its map has no entry for
		// the key.
		return key == null ? null : pair.transform(key, value(row, col));
	}
}
