/*
 * Ties one PID to one ThermalMass, both starting at time 0, and advances them together by a fixed
 * step. Each update feeds the current temperature to the PID and applies its output over the next
 * step, so the controller always acts on the temperature from the previous step.
 */
package com.norratro.pcr.simulation;

public class ThermalSimulation {

	ThermalMassSettings massSettings;
	ThermalMass mass;
	PIDSettings pidSettings;
	PID pid;
	double timeIncrement;
	
	public ThermalSimulation(ThermalMassSettings massSettings,
			PIDSettings pidSettings, double initialTemperature, double timeIncrement) {
		this.massSettings = massSettings;
		this.pidSettings = pidSettings;
		this.timeIncrement = timeIncrement;
		mass = new ThermalMass(massSettings, 0.0, initialTemperature); 
		pid = new PID(pidSettings);
	}
	
	/**
	 * Time moves forward from the last update of the mass, so a timeIncrement of 0 leaves the
	 * temperature unchanged on every call.
	 */
	public void update(double setPoint) {
		PID.PIDOutput response = pid.process(mass.getTemperature(), setPoint);
		mass.updateSimulation(mass.getLastUpdateTime() + timeIncrement,
				response.getHeatingLevel(), response.getCoolingLevel());
	}
	
	public double getTimeIncrement() {
		return this.timeIncrement;
	}

	public double getTime() {
		return mass.getLastUpdateTime();
	}
	
	public double getTemperature() {
		return mass.getTemperature();
	}
}
