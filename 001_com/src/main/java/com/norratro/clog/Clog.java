package com.norratro.clog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.tornetro.util.FileUtils;

/**
 * The Clog file data structure.
 */
public class Clog {

	/**
	 * Expected first int of every record, read little-endian.
	 */
	private static final int MAGIC = -1639464275;

	/**
	 * A set of files that together form a Clog
	 */
	public static final class LogFileSet {
		private final File log;
		private final File lh0;
		private final File lh1;

		public LogFileSet(File log, File lh0, File lh1) {
			super();
			this.log = log;
			this.lh0 = lh0;
			this.lh1 = lh1;
		}

		/**
		 * @return the log
		 */
		public File getLog() {
			return log;
		}

		/**
		 * @return the lh0
		 */
		public File getLh0() {
			return lh0;
		}

		/**
		 * @return the lh1
		 */
		public File getLh1() {
			return lh1;
		}
		
		/**
		 * Delete all the associated files of this LogFileSet
		 */
		public void deleteFiles() {
			getLog().delete();
			getLh0().delete();
			getLh1().delete();
		}

	}

	/**
	 * Take the raw content of a clog file and dumps the individual records. It is in the form of a list of
	 * ByteBuffer, each being the payload of a clog record, without the magic, length and CRC fields. The CRC
	 * footer is read but not validated.
	 * <p>
	 * Note this method rewinds the buffer, so all records are returned.
	 * 
	 * @throws IOException
	 *             if the contents are invalid
	 */
	public static final List<ByteBuffer> recordsFromRawContents(ByteBuffer raw) throws IOException {
		// Parsing always starts at position 0, whatever the caller's position. On return, raw is
		// left at its end.
		raw.rewind();

		List<ByteBuffer> records = new ArrayList<>();

		int recordNumber = 0;
		while (raw.hasRemaining()) {
			// Read the first int (reveals magic for further parsing)
			final int recordStart = raw.position();
			// The order is set on raw itself, so the caller's buffer stays little-endian
			// afterwards.
			raw.order(ByteOrder.LITTLE_ENDIAN);
			int magic = raw.getInt();

			if (magic != MAGIC) {
				throw new IOException("Incorrect record (" + recordNumber + ") magic, expected " + MAGIC + " but got "
						+ magic);
			}

			// Length counts the whole record: 4 magic + 4 length + payload + 4 CRC, hence the
			// minimum of 12. For example, a length of 40 gives a 28-byte payload.
			int length = raw.getInt();
			if (length < 0) {
				throw new IOException("Got negative length " + length + " for record (" + recordNumber + ").");
			} else if (length > 100 * 1024) {
				throw new IOException("Got length over 100KB " + length + " for record (" + recordNumber + ").");
			} else if (length < 12) {
				throw new IOException("Got length under 12 " + length + " for record (" + recordNumber + ").");
			}

			// create an intermediate buffer for the data
			ByteBuffer payload = ByteBuffer.allocate(length - 12);
			payload.clear();

			// Copy the payload into its own buffer
			while (payload.hasRemaining()) {
				// If a record claims more bytes than remain, raw.get() throws
				// BufferUnderflowException rather than IOException.
				payload.put(raw.get());
			}
			payload.flip();

			// Make a duplicate without the crc footer and read from it
			// (so the original buffer can still be used to pick up the footer)
			ByteBuffer duplicate = raw.duplicate();
			duplicate.position(recordStart);
			final int crcLength = length - 4;
			duplicate.limit(recordStart + crcLength);
			CRC32 crc = new CRC32();
			crc.appendBuffer(duplicate);

			// Read past the CRC footer (not validated)
			long foundCrc = FileUtils.unsignedIntAsLong(raw.getInt());

			records.add(payload);

			recordNumber++;
		}

		return records;
	}

	/**
	 * Create a LogFileSet from a DGF containing the Clog files
	 */
	public static final LogFileSet fromDGF(File dgf, String baseName) throws IOException {

		ZipFile zipped = null;

		File log = null;
		File lh0 = null;
		File lh1 = null;

		try {
			zipped = new ZipFile(dgf);

			// All three entries are required, and a missing one throws IOException. The returned
			// files are temporary copies owned by the caller and can be removed with deleteFiles.
			for (String extension : Arrays.asList(".log", ".lh0", ".lh1")) {
				ZipEntry entry = zipped.getEntry(baseName + extension);
				if (entry == null) {
					throw new IOException("Missing entry " + baseName + extension);
				}

				BufferedInputStream bufferedInputStream = new BufferedInputStream(
						zipped.getInputStream(entry));

				File temp = FileUtils.streamToTempFile(bufferedInputStream);

				if (extension.equals(".log")) {
					log = temp;
				} else if (extension.equals(".lh0")) {
					lh0 = temp;
				} else if (extension.equals(".lh1")) {
					lh1 = temp;
				}

			}

			return new LogFileSet(log, lh0, lh1);

		} catch (ZipException e) {
			throw new IOException("File is invalid", e);
		} finally {
			if (zipped != null) {
				zipped.close();
			}
		}

	}

	/**
	 * Returns the raw contents of the clog file.
	 * 
	 * @throws IOException
	 *             in case of invalid CRC or invalid file lengths
	 */
	public static final ByteBuffer rawContentsFromFile(File log) throws IOException {
		String logPath = log.getPath();
		if (!logPath.endsWith(".log")) {
			throw new IOException("Clog file must end with .log");
		}

		// This strips ".log" (4 chars) to find the sibling headers, so "a/x.log" gives "a/x.lh0"
		// and "a/x.lh1".
		File lh0 = new File(logPath.substring(0, logPath.length() - 4) + ".lh0");
		File lh1 = new File(logPath.substring(0, logPath.length() - 4) + ".lh1");

		return rawContentsFromFileSet(new LogFileSet(log, lh0, lh1));
	}

	/**
	 * Returns the raw contents of the clog file set.
	 * 
	 * @throws IOException
	 *             in case of invalid CRC or invalid file lengths
	 */
	public static final ByteBuffer rawContentsFromFileSet(LogFileSet set) throws IOException {
		// log,lh0,lh1

		File log = set.getLog();
		File lh0 = set.getLh0();
		File lh1 = set.getLh1();

		ClogHeader lh0Header = null;
		ClogHeader lh1Header = null;

		IOException lh0Exception = null;
		IOException lh1Exception = null;

		try {
			lh0Header = ClogHeader.fromFile(lh0);
		} catch (IOException e) {
			lh0Exception = e;
		}

		try {
			lh1Header = ClogHeader.fromFile(lh1);
		} catch (IOException e) {
			lh1Exception = e;
		}

		// Throw exception if neither header
		if (lh0Header == null && lh1Header == null) {
			throw new IOException("Cannot load clog, neither header file is valid. lh0 gave '"
					+ lh0Exception.getMessage() + "' and lh1 gave '" + lh1Exception.getMessage() + "'");
		}

		// Choose the most recent one that is valid
		ClogHeader current = null;
		// Starting at Long.MIN_VALUE lets a valid lh1 win whenever lh0 is invalid. On equal
		// revisions lh0 is kept.
		long retRevision = Long.MIN_VALUE;

		if (lh0Header != null) {
			current = lh0Header;
			retRevision = current.getRevision();
		}

		if (lh1Header != null) {
			if (lh1Header.getRevision() > retRevision) {
				current = lh1Header;
			}
		}

		// The log is a ring buffer of capacity bytes: start is the offset of the oldest data, and
		// next is where the next write goes.
		int capacity = current.getCapacity();
		int start = current.getStart();
		int next = current.getNext();

		FileInputStream fis = new FileInputStream(log);
		try {
			FileChannel channel = fis.getChannel();

			ByteBuffer buf = null;

			// Start equal to next: no data
			if (start == next) {
				buf = ByteBuffer.allocate(0);
			} else if (next > start) {
				channel.position(start);
				buf = ByteBuffer.allocate(next - start);
				FileUtils.readBytesAndFlip(buf, channel, buf.capacity());

				// Have to rewind and re-apply the limit for code downstream
				// so that the magic and length fields of the struct are read
				buf.rewind();
				buf.limit(buf.capacity());
			} else {
				// Wrapped: read from start to the end, then from 0 until next
				channel.position(start);
				// Example: capacity 1000, start 800, next 100 gives a 300-byte buffer, with 200
				// bytes from 800..999 followed by 100 bytes from 0..99.
				buf = ByteBuffer.allocate(capacity - start + next);
				buf.clear();
				// The limit stops the first read at the end of the ring, so the second read fills
				// the rest.
				buf.limit(capacity - start);

				channel.position(start);
				FileUtils.readFully(buf, channel);

				// Now read the beginning part
				buf.limit(buf.capacity());
				channel.position(0);
				FileUtils.readFully(buf, channel);

				// Have to rewind and re-apply the limit for code downstream
				// so that the magic and length fields of the struct are read
				buf.rewind();
				buf.limit(buf.capacity());
			}

			return buf;
		} finally {
			fis.close();
		}

	}

}
