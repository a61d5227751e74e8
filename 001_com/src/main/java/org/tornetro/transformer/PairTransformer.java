package org.tornetro.transformer;

/**
 * Transforms a pair of values to another value
 * 
 * @param <A> the type of first value
 * @param <B> the type of second value
 * @param <C> the type transformed to
 */
public interface PairTransformer<A, B, C> {

	/**
	 * @param a the first value
	 * @param b the second value
	 * @return the transformed value
	 */
	public C transform(A a, B b);

}
