package com.norratro.pcr.driver.real32.resistanceswitcher;

import com.norratro.pcr.driver.real32.resistanceswitcher.ResistanceSwitcher.ResistanceSet;
import com.norratro.serial.SerialFixtureStandIn;

import org.junit.jupiter.api.Test;

class ResistanceSwitcherTest
{
	@Test
	void findsTheSwitcherAndSetsEachResistance() throws Exception
	{
		try (SerialFixtureStandIn resistors = new SerialFixtureStandIn("ResistorSwitcherV1.0"))
		{
			ResistanceSwitcher switcher = new ResistanceSwitcher();
			// Walking all enum values makes any newly added set part of the test.
			for (ResistanceSet set : ResistanceSet.values())
			{
				switcher.set(set);
			}
			switcher.close();
		}
	}
}
