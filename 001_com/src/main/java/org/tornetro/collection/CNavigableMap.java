package org.tornetro.collection;

import java.util.NavigableMap;

/**
 * A {@link NavigableMap} that reports its changes
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public interface CNavigableMap<K, V> extends CMap<K, V>, NavigableMap<K, V> {
}
