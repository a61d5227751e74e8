/*
 * Wraps a single long value in a bean property, and bases equality, hashing and the string form on
 * that value alone.
 */
package com.norratro.pcr.driver.real32.dna;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;

public class NanoDNA extends BeanDefault {
	private final Prop<Long> dna;

	@Using("dna")
	public NanoDNA(long dna) {
		super();
		// The property is registered under "dna", the same name given in the constructor's @Using
		// annotation.
		this.dna = create("dna", dna);
	}

	public Prop<Long> dna() {
		return dna;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof NanoDNA) {
			NanoDNA other = (NanoDNA) o;
			// The boxed Long values are compared with equals, so two instances match whenever the
			// numbers are equal.
			return dna().get().equals(other.dna().get());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Only the low 32 bits of the value are kept, so distinct values can share a hash; equal
		// values always hash alike.
		return dna().get().intValue();
	}

	@Override
	public String toString() {
		return "" + dna().get();
	}
}
