/*
 * Binary codec in two steps: future supplies an unfilled object early, and read fills it later
 * from the stream.
 */
package org.tornetro.io.rw;

import java.io.DataOutputStream;
import java.io.IOException;

import org.tornetro.io.DataInputStreamAndFormatID;

public interface StreamIODelegate
{
	Object future();
	void read(Object future, DataInputStreamAndFormatID data) throws IOException;
	void write(Object thing, DataOutputStream out) throws IOException;
}
