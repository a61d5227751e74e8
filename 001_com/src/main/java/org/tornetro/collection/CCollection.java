package org.tornetro.collection;

import java.util.Collection;

import org.tornetro.properties.change.Changeable;

/**
 * A {@link Collection} that reports its changes
 * 
 * @param <E> the element type
 */
public interface CCollection<E> extends Collection<E>, Changeable {

	/**
	 * Replace the whole contents, as one change
	 * 
	 * @param newContents the new contents
	 */
	public void replace(Iterable<E> newContents);

}
