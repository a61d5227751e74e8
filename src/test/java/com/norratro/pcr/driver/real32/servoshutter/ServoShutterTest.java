package com.norratro.pcr.driver.real32.servoshutter;

import com.norratro.serial.SerialFixtureStandIn;

import org.junit.jupiter.api.Test;

class ServoShutterTest
{
	/** The light angle, 150, is above 127: its echo only matches when read as an unsigned byte */
	@Test
	void findsTheShutterAndSendsBothAngles() throws Exception
	{
		try (SerialFixtureStandIn servo = new SerialFixtureStandIn("ServoShutterV1.0"))
		{
			ServoShutter shutter = new ServoShutter();
			// light(true) sends the light angle, 150, and light(false) sends the other angle.
			shutter.light(true);
			shutter.light(false);
			shutter.close();
		}
	}
}
