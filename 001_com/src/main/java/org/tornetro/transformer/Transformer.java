package org.tornetro.transformer;

/**
 * Transforms values of one type to another
 * 
 * @param <A> the type transformed from
 * @param <B> the type transformed to
 */
public interface Transformer<A, B> {

	/**
	 * @param a the value
	 * @return the transformed value
	 */
	public B transform(A a);

}
