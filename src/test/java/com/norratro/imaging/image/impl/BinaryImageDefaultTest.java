/*
 * Checks that loadFromChannel throws IOException, rather than waiting for more bytes, when the
 * channel ends before all the pixels the header announces.
 */
package com.norratro.imaging.image.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class BinaryImageDefaultTest {

	@Test
	void aTruncatedImageFailsInsteadOfHanging() {
		// the header announces a 2 x 2 image, but only two of its four pixels follow
		ByteBuffer bytes = ByteBuffer.allocate(24);
		// Five ints and two shorts fill all 24 bytes, ending with two pixels of value 7.
		bytes.putInt(BinaryImageDefault.SECTION_ID).putInt(20).putInt(0).putInt(2).putInt(2).putShort((short) 7).putShort((short) 7);
		ReadableByteChannel channel = Channels.newChannel(new ByteArrayInputStream(bytes.array()));
		// The preemptive timeout fails the test after 10 seconds if the load blocks instead of
		// throwing.
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(IOException.class, () -> BinaryImageDefault.loadFromChannel(channel)));
	}
}
