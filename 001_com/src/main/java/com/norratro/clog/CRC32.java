package com.norratro.clog;

import java.nio.ByteBuffer;

/**
 * Standard (IEEE 802.3) CRC32 of the records and headers of the instrument's log files.
 */
public class CRC32 extends java.util.zip.CRC32 {

	/** Adds the remaining bytes of the buffer to the checksum, leaving its position at its limit */
	public void appendBuffer(ByteBuffer buffer) {
		update(buffer);
	}

	/** The checksum as an unsigned 32 bit value */
	public long getCRC32() {
		return getValue();
	}

	/** The checksum as it is stored in 4 bytes */
	public int getCRC32Int() {
		// The cast keeps the low 32 bits, so a checksum above 0x7FFFFFFF becomes a negative int.
		return (int) getValue();
	}
}
