/*
 * Round-trips an instrument type through a serial value: insertTypeAndChecksum packs the type and
 * a checksum into it, and extractType must give the type back, or null once the value no longer
 * matches its checksum.
 */
package com.norratro.real32driver;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class Real32InstrumentTypeTest {

	@Test
	void typeAndChecksumInsertedIntoASerialAreExtracted() {
		long imi = Real32InstrumentType.insertTypeAndChecksum(0x1234567890L, Real32InstrumentType.DUALO32);
		assertEquals(Real32InstrumentType.DUALO32, Real32InstrumentType.extractType(imi));
	}

	@Test
	void serialWithABrokenChecksumHasNoType() {
		long imi = Real32InstrumentType.insertTypeAndChecksum(0x1234567890L, Real32InstrumentType.DUALO32);
		// Flipping only the lowest bit of the value must already make extractType refuse it.
		assertNull(Real32InstrumentType.extractType(imi ^ 1));
	}
}
