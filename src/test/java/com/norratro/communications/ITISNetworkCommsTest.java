/*
 * Runs ITISNetworkComms over loopback against an InstrumentStandIn that is bound and started on
 * its own thread before each test and closed after it. One test checks the handshake and the
 * command loop of a full connection, and the other checks a probe.
 */
package com.norratro.communications;

import static org.junit.jupiter.api.Assertions.*;

import com.norratro.real32.firmware.FirmwareVersion;
import com.norratro.real32driver.InitialConnectionData;
import com.norratro.real32driver.Real32InstrumentType;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.instrument.InstrumentStandIn;

/**
 * ITISNetworkComms against the stand-in instrument (stubs/) on loopback.
 */
class ITISNetworkCommsTest {

	private InstrumentStandIn instrument;

	@BeforeEach
	void start() throws IOException {
		// The map gives the bytes of DATA_TEST_FILE, 20000 zeros, which the first test reads back
		// through the command loop.
		instrument = new InstrumentStandIn(0, InstrumentStandIn.dualo32Id(), 1000, new int[] {0},
				Map.of("DATA_TEST_FILE", new byte[20000]));
		instrument.bind();
		new Thread(instrument).start();
	}

	@AfterEach
	void stop() throws IOException {
		instrument.close();
	}

	@Test
	void handshakeGivesTheInstrumentIdAndVersion() throws Exception {
		ITISNetworkComms comms = new ITISNetworkComms("127.0.0.1", instrument.port(), false, 10000, false, -1, true);
		comms.start(Executors.defaultThreadFactory());
		try {
			assertTrue(comms.running());
			assertEquals(FirmwareVersion.version(), comms.version());
			InitialConnectionData data = InitialConnectionData.parseBuffer(comms.initialDataBuffer(), comms.version());
			assertEquals(instrument.id(), data.id());
			// The id is a hexadecimal string, and parsed as a long it must carry the DUALO32 type
			// that dualo32Id() gave the instrument.
			assertEquals(Real32InstrumentType.DUALO32, Real32InstrumentType.extractType(Long.parseLong(data.id(), 16)));
			// the command loop runs: a file comes back in 8 KiB chunks
			assertEquals(20000, comms.waitForFileReadAndCheck("DATA_TEST_FILE", 10000).length());
		} finally {
			// Closing in finally stops the connection even when an assertion fails.
			comms.close();
		}
	}

	@Test
	void probeEndsAfterTheInitialData() throws Exception {
		// With the last argument true, start returns with the connection no longer running, yet
		// the version and the initial data stay readable.
		ITISNetworkComms comms = new ITISNetworkComms("127.0.0.1", instrument.port(), true);
		comms.start(Executors.defaultThreadFactory());
		assertFalse(comms.running());
		assertEquals(instrument.id(),
				InitialConnectionData.parseBuffer(comms.initialDataBuffer(), comms.version()).id());
	}
}
