/*
 * Round-trips a well ordering through files twice. Saved plain, it must read back with the same
 * region-to-well and well-to-region tables and no instrument configuration. Saved with a
 * configuration attached, it must read back the same well-to-region table and that configuration's
 * optics variant.
 */
package com.norratro.pcr.driver.impl.real;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FSOWellOrderingTest
{
	/** As FSOWellOrdering.main does: a legacy file, then one with the instrument configuration */
	@Test
	void readsBackTheLegacyAndTheCurrentFile(@TempDir Path dir) throws IOException
	{
		FSOWellOrdering nano10 = FSOWellOrdering.nano10Ordering();
		File legacy = dir.resolve("legacy.fwo").toFile();
		nano10.saveToFile(legacy);
		FSOWellOrdering read = FSOWellOrdering.loadFromFile(legacy);
		assertArrayEquals(nano10.regionToWell(), read.regionToWell());
		assertArrayEquals(nano10.wellToRegion(), read.wellToRegion());
		// A file saved without a configuration reads back with a null configuration.
		assertNull(read.instrumentConfiguration());

		File current = dir.resolve("current.fwo").toFile();
		// The configured ordering is saved directly, and its read-back tables are compared against
		// those of nano10.
		nano10.withInstrumentConfiguration(Real32InstrumentConfiguration.rsoRev1()).saveToFile(current);
		read = FSOWellOrdering.loadFromFile(current);
		assertArrayEquals(nano10.wellToRegion(), read.wellToRegion());
		assertEquals(Real32OpticsHardwareVariant.RSO_REV_1, read.instrumentConfiguration().opticsHardwareVariant().get());
	}
}
