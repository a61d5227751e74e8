/*
 * A set that shows only its most recently added element (last()). Earlier elements stay stored in
 * the insertion-order base set but are hidden. size is 0 or 1, contains checks only that element,
 * and iterating from a start element is unsupported.
 */
package com.norratro.pattern;

import java.util.Iterator;

import org.tornetro.view.table.impl.InsertionOrderIterableSet;

public class SingleElementSet<T extends Comparable<T>> extends InsertionOrderIterableSet<T>
{
    @Override
    public boolean contains(Object o) {
        return !isEmpty() && last().equals(o);
    }
    @Override
    public Iterator<T> iterator(T exclusiveStart) {
        throw new UnsupportedOperationException();
    }
    @Override
    public int size() {
        return super.size() == 0 ? 0 : 1;
    }
    @Override
    public Iterator<T> iterator()
    {
        // Yields last() exactly once; an empty set offers no element.
        return new Iterator<T>() {
            boolean done = false;
            @Override
            public boolean hasNext() {
                return !done && !isEmpty();
            }
            @Override
            public T next() {
                done = true;
                return last();
            }
            @Override
            public void remove() {
                // Removing the shown element drops it from the base set, which can make an earlier
                // stored element the new last().
                SingleElementSet.this.remove(last());
            }
        };
    }
}
