/*
 * Models one lumped body whose temperature is advanced by one explicit Euler step per update. Heat
 * comes in from a heater scaled by a level from 0 to 1. Heat leaves through convection toward a
 * fixed air temperature, with a loss coefficient that grows with the cooling level and a static
 * part that is always present. Time is absolute, so the caller passes the new time and the step is
 * measured from the last update.
 */
package com.norratro.pcr.simulation;

import java.util.logging.Logger;

import org.tornetro.util.GeneralUtils;

public class ThermalMass {
	private static Logger logger = GeneralUtils.logger(ThermalMassSettings.class);
	private double lastUpdateTime, temperature;
	private ThermalMassSettings settings;
	
	public ThermalMass(
			ThermalMassSettings settings,
			double startTime,
			double initialTemperature) {
		this.settings = settings;
		lastUpdateTime = startTime;
		temperature = initialTemperature;
	}
	
	/**
	 * A call with the same time as the last update returns the temperature unchanged and leaves
	 * lastUpdateTime as it is. With the defaults, a cooling level of 1 and a body at 90 against
	 * air at 20, a step of 0.1 gives energy = -0.1 * 1.3 * 70 = -9.1 and a change of -0.91
	 * degrees.
	 */
	public double updateSimulation(double newTime, double newHeatingLevel,
			double newCoolingLevel) {
		logger.finest("New time: " + newTime
				+ " heating level: " + newHeatingLevel
				+ " cooling level: " + newCoolingLevel);
		
		double dt = newTime - lastUpdateTime;
		if(dt == 0.0) {
			return temperature;
		}
		
		double energy = dt * (settings.maxHeatingPower().get()*newHeatingLevel);

		double fanSpeedFactor = newCoolingLevel;
		// Air speed scales with the cube root of the cooling level, and the result is then raised
		// to coolingExponent, so the loss coefficient is a power of the level.
		double fanSpeed = settings.fanPowerToAirSpeedCoefficient().get()
				*Math.pow(fanSpeedFactor, 1.0/3.0);
		
		fanSpeed = Math.pow(fanSpeed, settings.coolingExponent().get());
		
		double effectiveCoolingCoefficient = settings.coolingCoefficient().get()*fanSpeed
				+ settings.staticCooling().get(); 
		
		energy -= dt * (effectiveCoolingCoefficient
				* (temperature - settings.coolingAirTemperature().get()));
		
		double dTemp = energy / settings.thermalMass().get();
		
		temperature += dTemp;
		lastUpdateTime = newTime;
		
		logger.finest("New Temperature: " + temperature);
		
		return temperature;
	}

	
	public double getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(double lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}



	/**
	 * Runs 20 time units of full cooling from 90 degrees, then 20 of full heating with a low
	 * cooling level, and prints time and temperature each step.
	 */
	public static final void main(String args[]) {
		ThermalMassSettings tms = new ThermalMassSettings();
		ThermalMass tm = new ThermalMass(tms, 0.0, 90.0);
		double t = 0.0;
		double dt = 0.1;
		
		for(; t < 20.0; t+=dt) {
			tm.updateSimulation(t, 0.0, 1.0);
			System.out.println(t + "," + tm.getTemperature());
		}
		
		for(; t < 40.0; t+=dt) {
			tm.updateSimulation(t, 1.0, 0.1);
			System.out.println(t + "," + tm.getTemperature());
		}
		
	}
}
