package com.norratro.keithley;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class KeithleyCommsTest
{
	/** The stand-in meter stubs/KeithleyMeter.java, on a free port of 127.0.0.1 */
	@Test
	void readsFreshResistancesFromTheMeterOverTCP() throws Exception
	{
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		Process meter = new ProcessBuilder("java", "stubs/KeithleyMeter.java", Integer.toString(port))
				.inheritIO().start();
		try
		{
			KeithleyComms keithley = null;
			for (int i = 0; keithley == null; i++)
			{
				try
				{
					keithley = new KeithleyComms(new InetSocketAddress("127.0.0.1", port), 5000);
				}
				catch (IOException notYet)
				{
					if (i == 100) throw notYet;
					Thread.sleep(100);
				}
			}
			keithley.prepareFrontPanelThermistorContinuous(2, false, 100000);
			Reading first = keithley.dataFreshReading();
			Reading second = keithley.dataFreshReading();
			assertEquals(Reading.Type.OHM4W, second.getType());
			assertEquals(1.0e4, second.getValue());
			assertEquals(first.getIndex() + 1, second.getIndex());
			assertTrue(second.getTime() > first.getTime());
			keithley.close();
		}
		finally
		{
			meter.destroy();
		}
	}
}
