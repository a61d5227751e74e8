/*
 * Maps classes to values and looks a value up by the closest registered superclass or interface of
 * the queried class.
 */
package com.norratro.plugin;

import java.util.HashMap;
import java.util.Map;

public class TypeLookup<T> {
    private final Map<Class<?>, T> map = new HashMap<>();

    public void put(Class<?> c, T o) {
        map.put(c, o);
    }

    public T get(Class<?> c) {
        Class<?> best = null;
        for (Class<?> k : map.keySet()) {

            // Find closest assignable class
            if (k == c) {
                return map.get(k);
            } else if (k.isAssignableFrom(c)) {
                // Keeps the more specific match: with keys Object and Number, querying Integer
                // ends on Number whichever key is seen first; an exact key returns at once.
                if (best == null || best.isAssignableFrom(k)) {
                    best = k;
                }
            }
        }
        if (best != null) {
            return map.get(best);
        }
        return null;
    }
}
