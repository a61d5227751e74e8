/*
 * Parses a saved DiagnosticsReading from XML while the default locale writes decimals with a
 * comma, so the values must parse the same under any locale.
 */
package com.norratro.pcr.driver.real32.diagnostics.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norratro.pcr.driver.real32.diagnostics.DiagnosticsReading;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class DiagnosticsReadingIOTest
{
	@Test
	void readsSavedValuesUnderACommaDecimalLocale() throws IOException
	{
		Locale old = Locale.getDefault();
		// Under this locale a comma is the decimal mark, yet "1.5,2.25" must still give two
		// values, the second 2.25.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			DiagnosticsReading r = (DiagnosticsReading) DiagnosticsReadingIO.reader.read(
					new DomDriver().createReader(new StringReader("<r size=\"2\"><values>1.5,2.25</values></r>")), null);
			assertEquals(2.25, r.val(1));
		}
		finally
		{
			// Restored in finally so later tests in the same JVM keep their locale.
			Locale.setDefault(old);
		}
	}
}
