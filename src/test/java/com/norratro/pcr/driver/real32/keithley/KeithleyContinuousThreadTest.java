package com.norratro.pcr.driver.real32.keithley;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norratro.keithley.KeithleyMeterStandIn;
import com.norratro.pcr.notification.impl.NotificationsDefault;

import org.junit.jupiter.api.Test;

class KeithleyContinuousThreadTest
{
	/** The meter reading of a run: polled from its start, times counted from the first reading */
	@Test
	void keepsTheMetersReadingsFromTheRunsStart() throws Exception
	{
		try (KeithleyMeterStandIn meter = new KeithleyMeterStandIn())
		{
			KeithleyReadings readings = new KeithleyReadings();
			NotificationsDefault notifications = NotificationsDefault.create();
			// The thread shares the readings and notifications objects, which the test inspects
			// after it stops.
			KeithleyContinuousThread thread = new KeithleyContinuousThread(meter.connect(), readings, notifications, 100000);
			thread.start();
			Thread.sleep(300);
			// The thread has run for 300 ms but nothing is kept before startAt.
			assertEquals(0, readings.contents().size());
			thread.startAt(System.currentTimeMillis());
			Thread.sleep(1500);
			// stopSoon only asks the thread to stop; join waits up to 5 s for it to end before the
			// counts are read.
			thread.stopSoon();
			thread.join(5000);
			// About 1.5 s of polling must give at least five readings.
			assertTrue(readings.contents().size() >= 5);
			assertEquals(0.0, readings.contents().get().get(0).time());
			assertEquals(1.0e4, readings.contents().get().get(0).peltierAReading());
			assertEquals(0, notifications.contents().size());
		}
	}
}
