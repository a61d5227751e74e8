package org.tornetro.properties.set;

import org.tornetro.collection.CSet;
import org.tornetro.properties.Prop;

/**
 * {@link Prop} holding a {@link CSet}
 * 
 * @param <T> the element type
 */
public interface SetProp<T> extends Prop<CSet<T>> {
}
