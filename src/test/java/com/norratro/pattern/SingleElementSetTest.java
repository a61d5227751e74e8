/*
 * Checks that a SingleElementSet made without an element iterates over nothing.
 */
package com.norratro.pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class SingleElementSetTest {

	@Test
	void emptySetIteratesNothing() {
		assertFalse(new SingleElementSet<Integer>().iterator().hasNext());
	}
}
