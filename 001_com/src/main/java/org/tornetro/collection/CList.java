package org.tornetro.collection;

import java.util.List;

/**
 * A {@link List} that reports its changes
 * 
 * @param <E> the element type
 */
public interface CList<E> extends List<E>, CCollection<E> {
}
