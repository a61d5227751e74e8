package org.tornetro.io;

import java.io.DataInputStream;

/**
 * A binary data stream being read, with the format it was written in.
 */
public class DataInputStreamAndFormatID {

	private final DataInputStream stream;
	private final DataFormatID formatID;

	/**
	 * Package-private: streams are only paired with their format inside org.tornetro.io.
	 */
	DataInputStreamAndFormatID(DataInputStream stream, DataFormatID formatID) {
		this.stream = stream;
		// The name of formatID is the one the reader asked for; the versions come from the
		// stream's header.
		this.formatID = formatID;
	}

	public DataInputStream getStream() {
		return stream;
	}

	public DataFormatID getFormatID() {
		return formatID;
	}
}
