/*
 * Connects over TCP to a KeithleyMeterStandIn and checks that two fresh readings in continuous
 * thermistor mode come back as four-wire ohms.
 */
package com.norratro.keithley;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KeithleyCommsTest
{
	@Test
	void readsFreshResistancesFromTheMeterOverTCP() throws Exception
	{
		try (KeithleyMeterStandIn meter = new KeithleyMeterStandIn())
		{
			KeithleyComms keithley = meter.connect();
			keithley.prepareFrontPanelThermistorContinuous(2, false, 100000);
			Reading first = keithley.dataFreshReading();
			Reading second = keithley.dataFreshReading();
			assertEquals(Reading.Type.OHM4W, second.getType());
			assertEquals(1.0e4, second.getValue());
			// Each fresh reading must be a new one: its index is exactly one higher and its time
			// strictly later.
			assertEquals(first.getIndex() + 1, second.getIndex());
			assertTrue(second.getTime() > first.getTime());
			keithley.close();
		}
	}
}
