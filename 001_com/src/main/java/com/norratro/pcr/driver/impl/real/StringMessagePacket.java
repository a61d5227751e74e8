/*
 * Reads bytes up to a zero terminator and returns them as a string, one char per byte.
 */
package com.norratro.pcr.driver.impl.real;

import java.nio.ByteBuffer;

/**
 * Reads a zero-terminated string from hardware
 */
public class StringMessagePacket
{
	public static String unmarshal(ByteBuffer bb)
	{
		StringBuilder b = new StringBuilder();
		
		byte it = 0;
		
		// Without a zero before the buffer ends, ByteBuffer.get throws BufferUnderflowException.
		while ((it = bb.get()) != 0)
		{
			b.append((char) it);
		}
		
		return b.toString();
	}
}
