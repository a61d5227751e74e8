package org.tornetro.transformer;

import org.tornetro.properties.Prop;

/**
 * One step along a path through beans: from a value to one of its props
 * 
 * @param <S> the type stepped from
 * @param <T> the type of the prop's value stepped to
 */
public interface PathStep<S, T> extends Transformer<S, Prop<T>> {
}
