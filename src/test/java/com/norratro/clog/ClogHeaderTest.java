/*
 * Checks that ClogHeader.fromFile reads the fields stored after the first int of a 24-byte
 * little-endian header, and that it rejects a header whose CRC32 no longer matches the bytes it
 * covers.
 */
package com.norratro.clog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClogHeaderTest
{
	/** A header as the instrument writes it: five little-endian ints and the CRC32 of their bytes */
	private static File header(Path dir, boolean corrupt) throws IOException
	{
		ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(-227406899).putInt(7).putInt(65536).putInt(512).putInt(4096);
		CRC32 crc = new CRC32();
		// The checksum covers only the first 20 bytes, the five ints, and is then stored as the
		// sixth int.
		crc.appendBuffer(ByteBuffer.wrap(b.array(), 0, 20));
		b.putInt(crc.getCRC32Int());
		// Flipping one bit of byte 10, which lies inside the third int, leaves the stored CRC
		// stale, so reading that file must throw.
		if (corrupt) b.array()[10] ^= 1;
		File f = dir.resolve("main.lh0").toFile();
		Files.write(f.toPath(), b.array());
		return f;
	}

	@Test
	void readsTheHeaderFieldsAndChecksThem(@TempDir Path dir) throws IOException
	{
		ClogHeader clog = ClogHeader.fromFile(header(dir, false));
		assertEquals(7, clog.getRevision());
		assertEquals(65536, clog.getCapacity());
		assertEquals(512, clog.getStart());
		assertEquals(4096, clog.getNext());
		assertThrows(IOException.class, () -> ClogHeader.fromFile(header(dir, true)));
	}
}
