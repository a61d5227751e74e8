package org.tornetro.collection;

import java.util.Map;

import org.tornetro.properties.change.Changeable;

/**
 * A {@link Map} that reports its changes
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public interface CMap<K, V> extends Map<K, V>, Changeable {

	/**
	 * Replace the whole contents, as one change
	 * 
	 * @param m the new contents
	 */
	public void replace(Map<? extends K, ? extends V> m);

}
