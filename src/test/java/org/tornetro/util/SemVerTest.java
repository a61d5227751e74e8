/*
 * Checks SemVer. Parts compare as numbers, so 3.10.0 is above 3.4.0. Anything other than three
 * dot-separated integers, and null too, parses to null.
 */
package org.tornetro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SemVerTest
{
	@Test
	void versionsCompareNumericallyByPart()
	{
		assertTrue(SemVer.parseFrom("3.10.0").compareTo(new SemVer(3, 4, 0)) > 0);
		assertTrue(SemVer.parseFrom("2.9.9").compareTo(new SemVer(3, 4, 0)) < 0);
		assertEquals(0, SemVer.parseFrom("3.4.0").compareTo(new SemVer(3, 4, 0)));
	}

	@Test
	void textNotInTheFormXYZIsRefused()
	{
		assertNull(SemVer.parseFrom("3.4"));
		assertNull(SemVer.parseFrom("3.4.x"));
		assertNull(SemVer.parseFrom(null));
	}
}
