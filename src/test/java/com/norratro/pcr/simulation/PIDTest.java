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
		pid.resetPID();
		// (60 - 65) * 0.1 = -0.5: half cooling, no heat
		PID.PIDOutput cold = pid.process(65, 60);
		assertEquals(0.0, cold.getHeatingLevel(), 1e-12);
		assertEquals(0.5, cold.getCoolingLevel(), 1e-12);
	}

	@Test
	void closedLoopSettlesOnTheSetPoint() {
		ThermalMass mass = new ThermalMass(new ThermalMassSettings(), 0, 30);
		PID pid = new PID(new PIDSettings());
		for (int step = 1; step <= 6000; step++) {
			PID.PIDOutput out = pid.process(mass.getTemperature(), 72);
			mass.updateSimulation(0.1 * step, out.getHeatingLevel(), out.getCoolingLevel());
		}
		assertEquals(72, mass.getTemperature(), 0.05);
	}
}
