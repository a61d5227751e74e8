package org.tornetro.io;

import java.io.IOException;

/**
 * Identifies the format of a binary data stream: a name, a major version (formats with another
 * major version are distinct formats) and a minor version (later minor versions only add data).
 */
public final class DataFormatID {

	private final String name;
	private final int majorVersion;
	private final int minorVersion;

	public DataFormatID(String name, int majorVersion, int minorVersion) {
		this.name = name;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	public String getName() {
		return name;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * @param other format to compare to
	 * @return true if this has the same name and major version as other, and at least its minor
	 *         version
	 */
	public boolean isAtLeast(DataFormatID other) {
		// For example, 2.3 is at least 2.1, but 3.0 is not at least 2.1, since another major
		// version is another format.
		return isSameFormat(other) && minorVersion >= other.minorVersion;
	}

	private boolean isSameFormat(DataFormatID other) {
		return name.equals(other.name) && majorVersion == other.majorVersion;
	}

	/**
	 * Check that a format read is the format of min and max, with a minor version between theirs
	 * @param read the format read
	 * @param min the oldest supported format
	 * @param max the newest supported format
	 * @throws IOException if the format read is not supported
	 */
	public static void checkRange(DataFormatID read, DataFormatID min, DataFormatID max) throws IOException {
		// read must have the name and major version of both min and max, and a minor version
		// between theirs, inclusive. With min 1.0 and max 1.4, 1.2 passes, while 1.5 and 2.0 are
		// refused.
		if (!read.isAtLeast(min) || !max.isAtLeast(read)) {
			// The message compares with max, so data newer than max with the same name is reported
			// as written by newer software.
			throw new IOException(mismatchMessage(max, read));
		}
	}

	/**
	 * @param expected the format expected
	 * @param found the format found
	 * @return a message saying that the data found has an unsupported format
	 */
	public static String mismatchMessage(DataFormatID expected, DataFormatID found) {
		// Another name always gives the plain message, whatever the versions.
		if (found.name.equals(expected.name) && (found.majorVersion > expected.majorVersion
				|| (found.majorVersion == expected.majorVersion && found.minorVersion > expected.minorVersion))) {
			return "Data format " + found + " is newer than the supported format " + expected
					+ ", the file was written by a newer version of the software";
		}
		return "Data format " + found + " is not supported, expected " + expected;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DataFormatID)) {
			return false;
		}
		DataFormatID other = (DataFormatID) obj;
		// Consistent with hashCode: all three fields must match.
		return isSameFormat(other) && minorVersion == other.minorVersion;
	}

	@Override
	public int hashCode() {
		return (name.hashCode() * 31 + majorVersion) * 31 + minorVersion;
	}

	@Override
	public String toString() {
		return name + " " + majorVersion + "." + minorVersion;
	}
}
