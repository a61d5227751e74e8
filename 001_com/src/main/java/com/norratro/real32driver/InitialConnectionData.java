/*
 * Holds an instrument's id, file write count and firmware version, and builds one from a byte
 * layout of a magic int, the write count, an id length and then the id bytes. parseFile reads a
 * whole file into a buffer, sets little-endian order and passes it to parseBuffer with a fixed
 * firmware value.
 */
package com.norratro.real32driver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.tornetro.properties.change.Immutable;

/**
 * Initial Instrument metadata returned on connection.
 */
public class InitialConnectionData implements Immutable {
	
	/**
	 * parseBuffer rejects any buffer whose first int differs from this value.
	 */
	private final static int initialDataMagic = 0x67909;
	
	private final String id;
	private final int fileWriteCount;
	private final int firmwareVersion;
	
	/**
	 * Used as the firmware version for every instance built by parseFile.
	 */
	static final int FIRMWARE_VERSION_FROM_FILE = -10;
	
	public InitialConnectionData(final String id, final int fileWriteCount, final int firmwareVersion) {
		this.id = id;
		this.fileWriteCount = fileWriteCount;
		this.firmwareVersion = firmwareVersion;
	}
	
	public String id() {
		return id;
	}

	public int fileWriteCount() {
		return fileWriteCount;
	}

	public int firmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * Parse an instance of this class from given buffer.
	 * The buffer must be in little-endian order.
	 */
	public static final InitialConnectionData parseBuffer(final ByteBuffer b, final int firmwareVersion) throws IOException {
		// These reads are outside the try below, so a buffer shorter than twelve bytes throws
		// BufferUnderflowException rather than IOException.
		final int magic = b.getInt();
		if (magic != initialDataMagic) throw new IOException("Initial data had incorrect magic number - expected " + initialDataMagic + " but got " + magic);
		final int fileWriteCount = b.getInt();
		final int idLength = b.getInt();
		final String id;
		try {
			final StringBuilder idBuilder = new StringBuilder();
			byte next;
			int count = 0;
			// The id ends at the first zero byte or once idLength bytes are taken, whichever comes
			// first, and each byte becomes one char.
			while ((next = b.get()) != 0 && count < idLength) {
				idBuilder.append((char) next);
				++count;
			}
			id = idBuilder.toString();	
		} catch (BufferUnderflowException bue) {
			throw new IOException("Instrument returned invalid data.");
		}
		final InitialConnectionData icd = new InitialConnectionData(id, fileWriteCount, firmwareVersion);
		return icd; 
	}
	
	
	/**
	 * Parse an instance of this class from given file, handling endianness.
	 */
	public static final InitialConnectionData parseFile(final File file) throws IOException {
		final FileInputStream fis = new FileInputStream(file);
		try {
			final FileChannel chan = fis.getChannel();
			// The buffer is sized to the whole file so the loop fills it completely. A negative
			// read count means the file ended early, which becomes an IOException.
			final ByteBuffer initialDataBuffer = ByteBuffer.allocate((int) chan.size());
			initialDataBuffer.clear();
			while (initialDataBuffer.hasRemaining()) {
				final int amountInCall = chan.read(initialDataBuffer);
				if (amountInCall < 0) {
					throw new IOException("Too little data in initial connection data file");
				}
			}
			initialDataBuffer.flip();
			initialDataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			return InitialConnectionData.parseBuffer(initialDataBuffer, FIRMWARE_VERSION_FROM_FILE);
		} finally {
			fis.close();
		}
	}
}
