/*
 * Callbacks for pointer interaction with a pattern's items, given either one index and item or
 * sets of both.
 */
package com.norratro.pattern;

import java.util.Set;

import org.tornetro.vector.Vec;

public interface PatternListener<T> {
    public void move(int index, T o, Vec source, Vec current);
    public void drag(Set<Integer> indices, Set<T> o);
    public void click(int index, T o);
    public void press(int index, T o);
    public void release(Set<Integer> indices, Set<T> o);
}
