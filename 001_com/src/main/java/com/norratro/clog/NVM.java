/*
 * Reads and writes NVM files. Each file holds a little-endian header of magic, revision, current
 * header index and payload length, followed by the payload and then a CRC32 of the header and
 * payload. write stores the same payload in lh0 with revision 1 and index 0, and in lh1 with
 * revision 2 and index 1. read(lh0, lh1) returns the copy with the higher revision when both can
 * be read, or whichever one can. The payload is kept read-only, and getPayload gives out separate
 * views of it.
 */
package com.norratro.clog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.tornetro.util.FileUtils;

/**
 * Class to read and write NVM data to and from files.
 */
public class NVM {

	private final int revision;
	private final int currentHeader;
	private final int length;
	private final ByteBuffer payload;

	public static final int HEADER_MAGIC = 435725867;

	private NVM(int revision, int currentHeader, int length, ByteBuffer payload) {
		super();
		this.revision = revision;
		this.currentHeader = currentHeader;
		this.length = length;
		// Stored as a read-only view, so holders of an NVM cannot change its bytes through it.
		this.payload = payload.asReadOnlyBuffer();
	}

	public int getRevision() {
		return revision;
	}

	public int getCurrentHeader() {
		return currentHeader;
	}

	public int getLength() {
		return length;
	}

	/**
	 * @return a rewound buffer that cannot be written to and always has little endian byte order
	 */
	public ByteBuffer getPayload() {
		// A duplicate has its own position and limit, and its byte order defaults to big-endian,
		// so the order is set again on every call. The result starts at position 0 because the
		// stored buffer was flipped and its own position is never moved.
		ByteBuffer duplicate = payload.duplicate();
		duplicate.order(ByteOrder.LITTLE_ENDIAN);
		return duplicate;
	}

	/**
	 * If lh0 cannot be read, lh1's result or exception is returned. If only lh1 fails, lh0 is
	 * returned. When revisions are equal, lh1 wins; files made by write have revisions 1 and 2, so
	 * lh1 is returned.
	 */
	public static NVM read(File lh0, File lh1) throws IOException {
		NVM lh0nvm;
		try {
			lh0nvm = read(lh0);
		} catch (IOException e) {
			return read(lh1);
		}
		NVM lh1nvm;
		try {
			lh1nvm = read(lh1);
		} catch (IOException e) {
			return lh0nvm;
		}

		if (lh0nvm.getRevision() > lh1nvm.getRevision()) {
			return lh0nvm;
		} else {
			return lh1nvm;
		}

	}

	/**
	 * Reads four int header fields into a 64-byte buffer. The magic is checked only after all four
	 * have been read.
	 */
	public static NVM read(File lh0) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(64);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		FileInputStream fis = new FileInputStream(lh0);
		try {
			FileChannel channel = fis.getChannel();

			int headerMagic = FileUtils.readInt(buffer, channel);
			int revision = FileUtils.readInt(buffer, channel);
			int currentHeader = FileUtils.readInt(buffer, channel);
			int length = FileUtils.readInt(buffer, channel);

			if (headerMagic != HEADER_MAGIC) {
				throw new IOException("Invalid header magic, expected " + HEADER_MAGIC + " got " + headerMagic);
			}

			// Checks the length against the bytes left after the header fields. For example, with
			// 24 bytes left, a length of 30 throws and a length of 20 is read.
			long available = channel.size() - channel.position();
			if (length < 0 || length > available) {
				throw new IOException("Invalid payload length " + length + ", file has " + available
						+ " bytes remaining");
			}

			// The buffer is sized exactly to length and flipped after filling, so the payload runs
			// from position 0 to length.
			buffer = ByteBuffer.allocate(length);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			FileUtils.readFully(buffer, channel);
			buffer.flip();

			return new NVM(revision, currentHeader, length, buffer);
		} finally {
			fis.close();
		}
	}

	/**
	 * lh0 is written from a read-only view, so that write does not use up the caller's buffer. The
	 * lh1 write then drains the caller's buffer itself, leaving its position at its limit.
	 */
	public static void write(ByteBuffer buffer, File lh0, File lh1) throws IOException {

		ByteBuffer copy = buffer.asReadOnlyBuffer();
		writeSingle(copy, lh0, 1, 0);
		writeSingle(buffer, lh1, 2, 1);
	}

	/**
	 * Writes the lh0 layout on its own, with revision 1 and index 0.
	 */
	public static void writeSingle(ByteBuffer buffer, File lh0) throws IOException {
		writeSingle(buffer, lh0, 1, 0);
	}

	/**
	 * The file is truncated and holds, in order, the header, the buffer's remaining bytes from its
	 * current position, and a 4-byte CRC int.
	 */
	private static void writeSingle(ByteBuffer buffer, File lh0, int revision, int currentHeader) throws IOException {

		ByteBuffer headerMagicBuffer = ByteBuffer.allocate(64);
		headerMagicBuffer.order(ByteOrder.LITTLE_ENDIAN);

		FileOutputStream out = new FileOutputStream(lh0);
		try {
			FileChannel channel = out.getChannel();
			CRC32 crc = new CRC32();

			headerMagicBuffer.putInt(HEADER_MAGIC);
			headerMagicBuffer.putInt(revision);
			headerMagicBuffer.putInt(currentHeader);
			headerMagicBuffer.putInt(buffer.remaining());

			headerMagicBuffer.flip();
			// The CRC reads a read-only view, so headerMagicBuffer keeps position 0 for the write
			// loop below; the payload is handled the same way.
			crc.appendBuffer(headerMagicBuffer.asReadOnlyBuffer());

			// A channel write may write fewer bytes than remain, so it repeats until the buffer is
			// empty.
			while (headerMagicBuffer.hasRemaining()) {
				channel.write(headerMagicBuffer);
			}

			crc.appendBuffer(buffer.asReadOnlyBuffer());

			while (buffer.hasRemaining()) {
				channel.write(buffer);
			}

			// The header buffer is reused for the footer; clear resets it to take the CRC int.
			headerMagicBuffer.clear();
			headerMagicBuffer.putInt(crc.getCRC32Int());
			headerMagicBuffer.flip();

			while (headerMagicBuffer.hasRemaining()) {
				channel.write(headerMagicBuffer);
			}

		} finally {
			out.close();
		}

	}

}
