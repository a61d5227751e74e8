/*
 * Checks the channel readers in FileUtils: little-endian int reads through a caller's buffer, an
 * unsigned single byte, and an EOFException when a channel ends before the buffer is full.
 */
package org.tornetro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.junit.jupiter.api.Test;

class FileUtilsTest
{
	/**
	 * Narrows each int to a byte, so data can be written as 0xff or 200 without casts.
	 */
	private static ReadableByteChannel channel(int... bytes)
	{
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) b[i] = (byte) bytes[i];
		return Channels.newChannel(new ByteArrayInputStream(b));
	}

	@Test
	void readIntLeavesItsFourBytesInTheBufferForTheChecksum() throws Exception
	{
		ByteBuffer buf = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		ReadableByteChannel ch = channel(0x01, 0x00, 0x00, 0x80, 0xff, 0xff, 0xff, 0xff);
		// Read little-endian, 01 00 00 80 puts 0x80 in the top byte, which gives the negative int
		// 0x80000001.
		assertEquals(0x80000001, FileUtils.readInt(buf, ch));
		assertEquals(4, buf.remaining());
		// Four 0xff bytes read as 4294967295 in a long rather than as -1.
		assertEquals(0xffffffffL, FileUtils.readUnsignedIntAsLong(buf, ch));
	}

	@Test
	void readByteIsUnsignedSoACommandEchoOf200Matches() throws Exception
	{
		assertEquals(200, FileUtils.readByte(ByteBuffer.allocate(8), channel(200)));
	}

	@Test
	void readFullyRefusesAShortChannel()
	{
		assertThrows(EOFException.class, () -> FileUtils.readFully(ByteBuffer.allocate(4), channel(1, 2)));
	}
}
