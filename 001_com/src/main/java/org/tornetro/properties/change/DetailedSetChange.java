package org.tornetro.properties.change;

import java.util.Set;

/**
 * A {@link Change} of a set that knows which elements left the set
 * 
 * @param <T> the element type
 */
public interface DetailedSetChange<T> extends Change {

	/**
	 * @return the elements removed by the change (sorted like the set when the set is sorted)
	 */
	public Set<T> elementsRemoved();

}
