/*
 * Parses a Clog header file into an immutable value made of magic, revision, capacity, start, next
 * and a stored checksum. fromFile reads the fields in order from a little-endian buffer and feeds
 * each one to a CRC32. It rejects the file if the magic is wrong or the computed CRC differs from
 * the stored checksum. Clog reads both header files, keeps the valid one with the higher revision,
 * and uses capacity, start and next to find the record bytes in the log. main and runDemo let a
 * user pick a file and print the parsed header.
 */
package com.norratro.clog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.tornetro.util.FileUtils;

/**
 * The Clog header file data structure.
 */
public class ClogHeader {

	/**
	 * Compared against the first field, read as a little-endian int.
	 */
	private static final int MAGIC = -227406899;

	private final int magic;

	/**
	 * Held as a long because it is read as an unsigned 32-bit value, so revisions above
	 * Integer.MAX_VALUE stay positive when Clog compares the two headers.
	 */
	private final long revision;

	private final int capacity;

	private final int start;

	private final int next;

	private final long checksum;

	public ClogHeader(int magic, long revision, int capacity, int start, int next, long checksum) {
		super();
		this.magic = magic;
		this.revision = revision;
		this.capacity = capacity;
		this.start = start;
		this.next = next;
		this.checksum = checksum;
	}

	/**
	 * @return the magic
	 */
	public int getMagic() {
		return magic;
	}

	/**
	 * @return the revision
	 */
	public long getRevision() {
		return revision;
	}

	/**
	 * @return the capacity
	 */
	public int getCapacity() {
		return capacity;
	}

	/**
	 * @return the start
	 */
	public int getStart() {
		return start;
	}

	/**
	 * @return the next
	 */
	public int getNext() {
		return next;
	}

	/**
	 * @return the checksum
	 */
	public long getChecksum() {
		return checksum;
	}

	@Override
	public String toString() {
		return "Magic " + magic +
				", revision " + revision +
				", capacity " + capacity +
				", start " + start +
				", next " + next +
				", checksum " + checksum;
	}

	public static final ClogHeader fromFile(File file) throws IOException {

		FileInputStream fis = new FileInputStream(file);
		try {
			FileChannel channel = fis.getChannel();

			// The size is (always?) much smaller than this
			ByteBuffer buf = ByteBuffer.allocate(1024);

			// All header fields are little-endian, so the shared buffer's order is set before the
			// first read.
			buf.order(ByteOrder.LITTLE_ENDIAN);

			CRC32 crc = new CRC32();

			// Each read is followed by appending buf to the CRC, so the checksum covers magic,
			// revision, capacity, start and next in file order but not the checksum field itself.
			int magic = FileUtils.readInt(buf, channel);
			crc.appendBuffer(buf);

			if (magic != MAGIC) {
				throw new IOException("Incorrect magic, expected " + MAGIC + ", got " + magic);
			}

			long revision = FileUtils.readUnsignedIntAsLong(buf, channel);
			crc.appendBuffer(buf);

			int capacity = FileUtils.readInt(buf, channel);
			crc.appendBuffer(buf);

			int start = FileUtils.readInt(buf, channel);
			crc.appendBuffer(buf);

			int next = FileUtils.readInt(buf, channel);
			crc.appendBuffer(buf);

			long checksum = FileUtils.readUnsignedIntAsLong(buf, channel);

			// An IOException here lets Clog fall back to the other header file; it fails only if
			// both headers throw.
			if (crc.getCRC32() != checksum) {
				throw new IOException("Header file has invalid checksum, expected " + crc.getCRC32()
						+ ", but file has " + checksum);
			}

			return new ClogHeader(magic, revision, capacity, start, next, checksum);
		} finally {
			fis.close();
		}
	}

	/**
	 * The demo runs on the Swing event thread because it opens a JFileChooser.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				runDemo();
			}
		});
	}

	public static final void runDemo() {

		JFileChooser chooser = new JFileChooser();
		int fcRet = chooser.showOpenDialog(null);

		// If the dialog is cancelled or closed, the method returns without reading any file.
		if (fcRet != JFileChooser.APPROVE_OPTION) {
			return;
		}

		try {

			ClogHeader clog = ClogHeader.fromFile(chooser.getSelectedFile());

			System.out.println(clog);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
