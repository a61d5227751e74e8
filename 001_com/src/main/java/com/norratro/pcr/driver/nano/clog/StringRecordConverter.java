/*
 * Decodes a record whose payload is a zero-terminated byte string. The string follows a
 * little-endian type and an unsigned seconds timestamp. The type index it reports is the one
 * passed to the constructor, so one class can serve several record types.
 */
package com.norratro.pcr.driver.nano.clog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joda.time.DateTime;

public class StringRecordConverter
implements RecordConverter<StringRecord>
{
	private final int recordTypeIndex;
	
	/**
	 * Create converter for strings with the given type index
	 * 
	 * @param recordTypeIndex
	 */
	public StringRecordConverter(int recordTypeIndex)
	{
		this.recordTypeIndex = recordTypeIndex;
	}

	@Override
	public StringRecord convert(ByteBuffer buf)
	{
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		int type = buf.getInt();
		DateTime time = RecordUtils.convertTime(buf.getInt());
		
		boolean nullCharEncountered = false;
		StringBuilder sb = new StringBuilder();
		while ((buf.hasRemaining()) && (!nullCharEncountered))
		{
			// Each byte becomes one char with no charset decoding. Reading stops at the first zero
			// byte and leaves any later bytes in the buffer. A leading zero byte yields an empty
			// string.
			char next = (char) buf.get();
			if (next == 0)
			{
				nullCharEncountered = true;
			}
			else
			{
				sb.append(next);
			}
		}
		String str = null;
		if (!nullCharEncountered)
		{
			// If hit end of buffer without terminator, warn
			str = "Unterminated string '" + sb.toString() + "'";
		}
		else
		{
			str = sb.toString();
		}
		
		return new StringRecord(time, type, str);
	}

	@Override
	public int recordTypeIndex()
	{
		return recordTypeIndex;
	}
}
