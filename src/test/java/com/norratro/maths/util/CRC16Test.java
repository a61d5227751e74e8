/*
 * Checks the two-byte CRC carried in the low bytes of a five-byte serial: setChecksumBytes writes
 * it after the three payload bytes, and isNumeric5byteSerialCRC16ed verifies it.
 */
package com.norratro.maths.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CRC16Test {

	@Test
	void checksumOfKnownPayload() {
		// payload "123"; CRC16/CCITT-FALSE("123") = 0x5BCE
		long serial = CRC16.allBytesToLong(new byte[] {'1', '2', '3', 0, 0});
		assertEquals(0x3132335BCEL, CRC16.setChecksumBytes(serial));
		assertTrue(CRC16.isNumeric5byteSerialCRC16ed(0x3132335BCEL));
	}

	@Test
	void changedPayloadFailsTheCheck() {
		// Only the third payload byte differs from the serial above while the checksum is kept, so
		// the check must fail.
		assertFalse(CRC16.isNumeric5byteSerialCRC16ed(0x3132345BCEL));
	}
}
