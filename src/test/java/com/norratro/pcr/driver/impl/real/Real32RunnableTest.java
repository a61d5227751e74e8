package com.norratro.pcr.driver.impl.real;

import static org.junit.jupiter.api.Assertions.*;

import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.PerWellTarget;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisition;
import com.norratro.pcr.notification.Notification;
import com.norratro.pcr.notification.Notifications;
import com.norratro.pcr.notification.impl.NotificationsDefault;
import com.norratro.pcr.profile.impl.CyclingPhase;
import com.norratro.pcr.profile.impl.ProfileDefault;
import com.norratro.pcr.profile.impl.ThermalStageDefault;
import com.norratro.pcr.temperature.TemperaturePoint;
import com.norratro.real32driver.Real32Instrument;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tornetro.util.Target;

import stubs.instrument.InstrumentStandIn;
import stubs.instrument.StandIn;

/**
 * Runs through Real32Runnable, as Real32Run starts them, against the stand-in instrument (stubs/)
 * at 127.0.0.1:5656, the port the driver uses.
 */
class Real32RunnableTest {

	/**
	 * Shared by both tests. It is started before any test runs and closed after all of them.
	 */
	private static InstrumentStandIn instrument;

	/**
	 * Counts the temperature points delivered; the callback ignores their values.
	 */
	private final AtomicInteger temperatures = new AtomicInteger();
	/**
	 * Counts acquisition callbacks, one per call with its batch of wells, not one per well.
	 */
	private final AtomicInteger acquisitions = new AtomicInteger();
	/**
	 * JUnit's default lifecycle gives each test a fresh instance, so notified sees only the
	 * current test's messages.
	 */
	private final Notifications notifications = NotificationsDefault.create();

	@BeforeAll
	static void startInstrument() throws IOException {
		// The socket is bound on this thread before the serving thread starts, so the port is
		// already listening when a test connects.
		instrument = new InstrumentStandIn(5656, InstrumentStandIn.dualo32Id(), 1000, StandIn.regionToWell(), StandIn.create());
		instrument.bind();
		new Thread(instrument).start();
	}

	@AfterAll
	static void stopInstrument() throws IOException {
		instrument.close();
	}

	/** A runnable for a profile of the given number of cycles, acquiring on the second stage */
	private Real32Runnable runnable(int cycles) {
		Real32Driver driver = (Real32Driver) PCR.driverByType(Real32Driver.TYPE_NAME);
		Real32Run run = (Real32Run) driver.createRun();
		CyclingPhase cycling = new CyclingPhase();
		cycling.cycleCount().set(cycles);
		cycling.cycleThermalStages().get().add(new ThermalStageDefault(95, 4, 1));
		cycling.cycleThermalStages().get().add(new ThermalStageDefault(60, 4, 2));
		// Stage index 1 is the 60 degree stage, so each cycle yields one acquisition callback.
		cycling.acquisitionStage().set(1);
		ProfileDefault profile = new ProfileDefault();
		profile.phases().get().add(cycling);
		Real32Instrument inst = new Real32Instrument(instrument.id());
		inst.host().set("127.0.0.1");
		Target<TemperaturePoint> temperatureTarget = t -> temperatures.incrementAndGet();
		PerWellTarget<AcquisitionIndex, Iterable<FSOAcquisition>> acquisitionTarget = (index, wells) -> acquisitions.incrementAndGet();
		return new Real32Runnable(run, temperatureTarget, notifications, profile, acquisitionTarget,
				run.real32Settings().get(), inst, Real32Instrument.VersionMismatchResponse.DISCONNECT);
	}

	/**
	 * Returns true if any collected notification's message equals the given text exactly. The text
	 * is the receiver of equals, so a null message counts as no match.
	 */
	private boolean notified(String message) {
		for (Notification n : notifications.contents().get())
			if (message.equals(n.message().get()))
				return true;
		return false;
	}

	@Test
	void shortProfileRunsToCompletion() {
		// Runs on the test thread, so the counters below are final when run() returns.
		runnable(3).run();
		assertTrue(notified("Complete"));
		// Three cycles acquiring on one stage give three acquisition callbacks.
		assertEquals(3, acquisitions.get());
		assertTrue(temperatures.get() > 0);
	}

	@Test
	void abortEndsTheRunAsAborted() throws Exception {
		Real32Runnable runnable = runnable(200);
		Thread thread = new Thread(runnable);
		thread.start();
		// Waits for the first acquisition so the abort lands mid-run. The isAlive check ends the
		// wait if the thread stops first.
		while (acquisitions.get() == 0 && thread.isAlive())
			Thread.sleep(10);
		runnable.abort();
		// Waits at most 30 s; if the run is still going after that, the next assertion fails.
		thread.join(30000);
		assertFalse(thread.isAlive());
		assertTrue(notified("Aborted"));
		// An aborted run must not also report completion.
		assertFalse(notified("Complete"));
	}
}
