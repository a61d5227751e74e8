package org.tornetro.graph.generic.scatter;

import java.util.List;
import java.util.NavigableMap;

/**
 * Interface for storage of scatter data sorted by ID.
 * <p>
 * This is a NavigableMap of ID -> Collection(Scatterdata)
 * <p>
 * Note that standard collections operations (remove, retainAll, add etc, will operate on the outer collection,
 * but should NOT be used to manipulate the individual ID values).
 * 
 */
public interface ScatterGraphDataMap<T extends Comparable<T>> extends NavigableMap<T, List<ScatterData<T>>>
{

}
