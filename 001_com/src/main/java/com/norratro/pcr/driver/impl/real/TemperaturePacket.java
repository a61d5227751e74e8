/*
 * Decodes a count-prefixed list of temperature readings, each seven ints, into
 * TemperaturePointNano objects.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.pcr.driver.nano.temperature.TemperaturePointNano;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class TemperaturePacket
{
	double temp;
	double time;

	static List<TemperaturePointNano> unmarshal(ByteBuffer bb)
	{
		int numReadings = bb.getInt();
		// Each reading is 7 ints of 4 bytes, which is 28 bytes. The check rejects negative counts
		// and counts the buffer cannot hold. For example, with 60 bytes left, 60/28 is 2, so a
		// count of 3 throws before the loop runs.
		if (numReadings < 0 || numReadings > bb.remaining() / 28)
		{
			throw new BufferUnderflowException();
		}

		// The validated count sizes the list exactly.
		List<TemperaturePointNano> r = new ArrayList<TemperaturePointNano>(numReadings);
		for (int ii = 0; ii < numReadings; ii++)
		{
			int timestampA = bb.getInt();
			int tempA = bb.getInt();
			int timestampB = bb.getInt();
			int tempB = bb.getInt();
			int timestampC = bb.getInt();
			int tempC = bb.getInt();
			int voltageIn = bb.getInt();

			r.add(new TemperaturePointNano(timestampA, tempA, timestampB, tempB, timestampC, tempC, voltageIn));
		}
		return r;
	}
}
