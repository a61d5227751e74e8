/*
 * Decodes a progress message from a buffer: an int enum ordinal followed by an int stage number.
 */
package com.norratro.pcr.driver.impl.real;

import java.nio.ByteBuffer;

public class ProgressPacket {
	enum ProgressType {
		Start,
		Progress,
		End;
	}
	
	ProgressType type;
	int stage;
	
	public static ProgressPacket unmarshal(ByteBuffer buf) {
		ProgressPacket p = new ProgressPacket();
		// Ordinals 0, 1 and 2 map to Start, Progress and End; any other value throws
		// ArrayIndexOutOfBoundsException.
		p.type = ProgressType.values()[buf.getInt()];
		p.stage = buf.getInt();
		return p;
	}

	@Override
	public String toString() {
		return "Progress [stage=" + stage + ", type=" + type + "]";
	}
}
