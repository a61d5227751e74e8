package org.tornetro.graph.threshold;

import org.tornetro.properties.Prop;

/**
 * Something with a sign
 */
public interface Signed {

	/**
	 * @return the sign
	 */
	public Prop<SignedEnum> sign();

}
