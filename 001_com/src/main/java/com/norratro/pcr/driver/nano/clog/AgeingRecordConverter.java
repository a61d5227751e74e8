/*
 * Decodes one ageing record from a little-endian byte buffer. The record is a 4-byte type, then a
 * 4-byte unsigned seconds timestamp, then exactly SAMPLE_COUNT samples read one after another.
 * Each sample is an instrument time, two Peltier readings and a supercap value.
 */
package com.norratro.pcr.driver.nano.clog;

import com.norratro.pcr.driver.impl.real.Real32Driver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class AgeingRecordConverter
implements RecordConverter<AgeingRecord>
{
	/** Number of ageing samples in a record */
	private static final int SAMPLE_COUNT = 8;
	
	@Override
	public AgeingRecord convert(ByteBuffer buf)
	{
		// This sets the byte order on the caller's buffer, so the buffer stays little-endian after
		// the method returns.
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		int type = buf.getInt();
		DateTime time = RecordUtils.convertTime(buf.getInt());
		List<AgeingSample> samples = new ArrayList<AgeingSample>(SAMPLE_COUNT);
		// Each sample takes 32 bytes, so a record body is 8 + 8 × 32 = 264 bytes. If too few bytes
		// remain, getInt throws BufferUnderflowException.
		for (int i=0; i<SAMPLE_COUNT; i++)
		{
			samples.add(convertSample(buf));
		}
		
		return new AgeingRecord(time, type, samples);
	}
	
	private AgeingSample convertSample(ByteBuffer buf)
	{
		double time = Real32Driver.instrumentTimeToSeconds(buf.getInt());
		PeltierReading a = convertPeltier(buf);
		PeltierReading b = convertPeltier(buf);
		// For example, a raw value of 4096 gives 2.0.
		double vSupercap = ((double) buf.getInt()) / 2048.0;
		
		return new AgeingSample(time, a, b, vSupercap);
	}

	private PeltierReading convertPeltier(ByteBuffer buf)
	{
		double temperature = Real32Driver.bentigradeToCelsius(buf.getInt());
		// Current and voltage use different divisors: a raw 1024 gives a current of 0.5 but a
		// voltage of 1.0.
		double current = ((double) buf.getInt()) / 2048.0;
		double voltage = ((double) buf.getInt()) / 1024.0;
		
		return new PeltierReading(temperature, current, voltage);
	}
	
	@Override
	public int recordTypeIndex()
	{
		return Record.AGEING;
	}
}
