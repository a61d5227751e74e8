/*
 * Writes a ChannelControlSettings to a temporary .prm file in the instrument's format, loads it
 * back and compares the channel and several numeric fields with what was written.
 */
package com.norratro.pcr.driver.real32.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChannelControlSettingsTest
{
	@Test
	void readsBackTheInstrumentFileItWrites(@TempDir Path dir) throws IOException
	{
		File f = dir.resolve("ch3.prm").toFile();
		// Each number differs, so a value read into the wrong field fails; the checks sample the
		// first three, the ninth and the last.
		new ChannelControlSettings(ChannelIndex.HEATSINK, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11).saveAsInstrumentFile(f);
		ChannelControlSettings read = ChannelControlSettings.loadFromInstrumentFile(f);
		assertEquals(ChannelIndex.HEATSINK, read.channelIndex().get());
		assertEquals(1, read.currentP().get());
		assertEquals(2, read.temperatureP().get());
		assertEquals(3, read.temperatureI().get());
		assertEquals(9, read.pwmLo().get());
		assertEquals(11, read.itermLo().get());
	}
}
