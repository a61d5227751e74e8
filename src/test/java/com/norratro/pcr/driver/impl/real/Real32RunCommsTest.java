package com.norratro.pcr.driver.impl.real;

import static org.junit.jupiter.api.Assertions.*;

import com.norratro.communications.ExitCondition;
import com.norratro.communications.ITISNetworkComms;
import com.norratro.communications.Packet;
import com.norratro.pcr.driver.nano.temperature.TemperaturePointNano;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.tornetro.util.Target;

import stubs.instrument.InstrumentStandIn;

/**
 * The run's packet sequence (prepare, stages, end of profile, collection until the exit
 * condition) through ITISNetworkComms and the driver's packets, against the stand-in instrument
 * (stubs/) on loopback.
 */
class Real32RunCommsTest {

	private static final int REGIONS = 34;

	private InstrumentStandIn instrument;
	private ITISNetworkComms comms;
	private final List<TemperaturePointNano> temperatures = new ArrayList<>();
	private final List<ProgressPacket> progress = new ArrayList<>();
	private int acquisitions;
	private final Map<Integer, Target<Packet>> targets = new HashMap<>();

	@BeforeEach
	void connect() throws Exception {
		int[] regionToWell = new int[REGIONS];
		for (int i = 0; i < REGIONS; i++)
			regionToWell[i] = i;
		instrument = new InstrumentStandIn(0, InstrumentStandIn.dualo32Id(), 1000, regionToWell, Map.of());
		instrument.bind();
		new Thread(instrument).start();
		comms = new ITISNetworkComms("127.0.0.1", instrument.port(), false, 10000, false, -1, true);
		comms.start(Executors.defaultThreadFactory());
		targets.put(Real32Headers.TEMPERATURE, p -> temperatures.addAll(TemperaturePacket.unmarshal(p.data())));
		targets.put(Real32Headers.PROGRESS, p -> progress.add(ProgressPacket.unmarshal(p.data())));
		targets.put(Real32Headers.ACQUISITION, p -> acquisitions++);
	}

	@AfterEach
	void close() throws IOException {
		comms.close();
		instrument.close();
	}

	/** Prepares a run and sends the stages (temperature °C, hold s, hold acquisition mode) */
	private void sendRun(double[][] stages) throws Exception {
		comms.write(new RunPreparePayload(42));
		RunResponseCheck prepared = new RunResponseCheck();
		assertEquals(ExitCondition.ExitType.COMPLETE, comms.collectPacketsUntilExitOrTimeout(prepared, new HashMap<>(), 10000));
		assertEquals(RunPreparePayload.RUN_PREPARE_RESPONSE_SUCCESS, prepared.code);
		for (int i = 0; i < stages.length; i++)
			comms.write(new StagePayload(i, (int) (stages[i][0] * 1e5), 500000, (int) (stages[i][1] * 16384), (int) stages[i][2]));
		comms.write(Packet.empty(131073));
	}

	@Test
	void shortProfileRunsToCompletion() throws Exception {
		sendRun(new double[][] { { 95, 2, 0 }, { 60, 3, 1 }, { 95, 2, 0 }, { 60, 3, 1 } });
		assertEquals(ExitCondition.ExitType.COMPLETE,
				comms.collectPacketsUntilExitOrTimeout(new Real32ExitCondition(), new HashMap<>(targets), 30000));
		assertEquals(2 * REGIONS, acquisitions);
		assertEquals(ProgressPacket.ProgressType.Start, progress.get(0).type);
		assertEquals(4 + 2, progress.size());
		assertFalse(temperatures.isEmpty());
		assertEquals(60, temperatures.get(temperatures.size() - 1).setpoint(), 1e-9);
	}

	@Test
	void abortEndsTheRunAsAborted() throws Exception {
		sendRun(new double[][] { { 95, 100000, 0 } });
		comms.write(Packet.empty(131074));
		assertEquals(ExitCondition.ExitType.ABORTED,
				comms.collectPacketsUntilExitOrTimeout(new Real32ExitCondition(), new HashMap<>(targets), 30000));
	}

	/** Waits for the prepare response, as RunResponseExitCondition does */
	private static class RunResponseCheck implements ExitCondition {
		int code = Integer.MIN_VALUE;

		@Override
		public ExitType exitOn(Packet p) {
			if (p.type() != Real32Headers.PREPARE_RESPONSE || p.data().getInt() != 42)
				return ExitType.CONTINUE;
			code = p.data().getInt(4);
			return ExitType.COMPLETE;
		}
	}
}
