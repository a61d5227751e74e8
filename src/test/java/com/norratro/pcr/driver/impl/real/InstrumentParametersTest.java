/*
 * Writes an instrument parameters file holding one value and checks that the value reads back
 * unchanged and the file is 20 bytes long.
 */
package com.norratro.pcr.driver.impl.real;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstrumentParametersTest
{
	@Test
	void readsBackTheParametersFileItWrites(@TempDir Path dir) throws IOException
	{
		File f = dir.resolve("instrument_parameters.ipf").toFile();
		new InstrumentParameters(0.0001).saveToFile(f);
		assertEquals(0.0001, InstrumentParameters.loadFromFile(f).fotonsPerCount());
		// The fixed byte length pins the file layout, not just the value.
		assertEquals(20, f.length());
	}
}
