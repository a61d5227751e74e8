/*
 * Named, versioned binary codec: write puts an object onto a data stream, and read fills or
 * returns an object from one.
 */
package org.tornetro.io.rw;

import java.io.DataOutputStream;
import java.io.IOException;

import org.tornetro.io.DataInputStreamAndFormatID;

public interface DataStreamIODelegate {
	String getName();
	int getMajorVersion();	
	int getMinorVersion();
	Object read(Object to, DataInputStreamAndFormatID data) throws IOException;
	void write(Object what, DataOutputStream data) throws IOException;
}
