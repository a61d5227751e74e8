package com.norratro.pcr.driver.real32.HgArLamp;

import com.norratro.serial.SerialFixtureStandIn;

import org.junit.jupiter.api.Test;

class HgArLampTest
{
	@Test
	void findsTheRelayByItsIdentityAndSwitchesTheLamp() throws Exception
	{
		// The fixture answers with the identity the lamp looks for. It stays open until the lamp
		// is closed.
		try (SerialFixtureStandIn relay = new SerialFixtureStandIn("HgArLampRelayV1.0"))
		{
			HgArLamp lamp = new HgArLamp();
			lamp.set(true);
			lamp.set(false);
			lamp.close();
		}
	}
}
