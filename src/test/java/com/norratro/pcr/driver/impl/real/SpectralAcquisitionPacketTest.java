package com.norratro.pcr.driver.impl.real;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class SpectralAcquisitionPacketTest
{
	@Test
	void aWellWithoutTemperatureReadingsTakesTheSetpoint()
	{
		// setpoint 60 C, start, end, TA, TB, divisor 0 (no readings), id, stage, well 1, flags, no spectrum
		ByteBuffer bb = ByteBuffer.allocate(52);
		// Three ints and two longs (28 bytes) plus six ints (24 bytes) fill all 52 bytes. The
		// setpoint 6000000 is read as 60.0 C.
		bb.putInt(6000000).putInt(0).putInt(16384).putLong(0).putLong(0)
				.putInt(0).putInt(7).putInt(1).putInt(1).putInt(0).putInt(0);
		// Rewinds to position 0, so unmarshal reads what was just written.
		bb.flip();
		SpectralAcquisitionPacket p = SpectralAcquisitionPacket.unmarshal(bb);
		assertEquals(60.0, p.tempA);
		assertEquals(60.0, p.tempB);
	}
}
