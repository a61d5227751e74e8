/*
 * Immutable record of one reading: a level taken at a time and temperature, with the target
 * temperature and a saturation flag. The shorter constructors chain into the full one.
 */
package com.norratro.pcr.acquisition;

import org.tornetro.properties.change.Immutable;

public class Acquisition implements Immutable {
	private final double time; // In seconds
	private final double temperature;
	private final double setpoint;
	private final double level;
	private final boolean saturated;
	
	/**
	 * Uses the measured temperature as the setpoint too, and leaves saturated false.
	 */
	public Acquisition(double time, double temperature, double level) {
		this(time, temperature, temperature, level);
	}
	
	public Acquisition(double time, double temperature, double setpoint, double level) {
		this(time, temperature, setpoint, level, false);
	}
	
	public Acquisition(double time, double temperature, double setpoint, double level, boolean saturated) {
		this.time = time;
		this.temperature = temperature;
		this.setpoint = setpoint;
		this.level = level;
		this.saturated = saturated;
	}
	
	public double getTime() {
		return time;
	}
	
	public double getTemperature() {
		return temperature;
	}
	
	public double getSetpoint() {
		return setpoint;
	}
	
	public double getLevel() {
		return level;
	}
	
	public boolean getSaturated() {
		return saturated;
	}
	
	@Override
	public String toString() {
		// Prints, for example, "Level 2.5 at 10.0s, 60.0C setpoint 60.0C"; saturation is not
		// shown.
		return "Level " + getLevel() + " at " + getTime() + "s, " +
			getTemperature() + "C setpoint " + getSetpoint() + "C";
	}
}
