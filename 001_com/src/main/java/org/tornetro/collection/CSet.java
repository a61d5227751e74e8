package org.tornetro.collection;

import java.util.Set;

/**
 * A {@link Set} that reports its changes
 * 
 * @param <E> the element type
 */
public interface CSet<E> extends Set<E>, CCollection<E> {
}
