/*
 * Tests the PID controller on its own and inside a thermal simulation: a single step splits demand
 * into heating or cooling, and the closed loop settles on its set point.
 */
package com.norratro.pcr.simulation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PIDTest {

	@Test
	void demandSplitsIntoHeatingOrCooling() {
		PID pid = new PID(new PIDSettings());
		// (60 - 50) * 0.1 = 1: full heat, no cooling
		PID.PIDOutput hot = pid.process(50, 60);
		assertEquals(1.0, hot.getHeatingLevel(), 1e-12);
		assertEquals(0.0, hot.getCoolingLevel(), 1e-12);
		// Clears state from the first call so the second result depends only on its own inputs.
		pid.resetPID();
		// (60 - 65) * 0.1 = -0.5: half cooling, no heat
		PID.PIDOutput cold = pid.process(65, 60);
		assertEquals(0.0, cold.getHeatingLevel(), 1e-12);
		assertEquals(0.5, cold.getCoolingLevel(), 1e-12);
	}

	@Test
	void closedLoopSettlesOnTheSetPoint() {
		// The last argument is the time step: 6000 updates × 0.1 s = 600 s, as checked below.
		ThermalSimulation simulation = new ThermalSimulation(new ThermalMassSettings(), new PIDSettings(), 30, 0.1);
		for (int step = 0; step < 6000; step++) {
			simulation.update(72);
		}
		assertEquals(600, simulation.getTime(), 1e-6);
		// After 600 s the temperature must be within 0.05 of 72.
		assertEquals(72, simulation.getTemperature(), 0.05);
	}
}
