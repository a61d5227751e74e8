/*
 * Turns a measured temperature and a set point into separate heating and cooling levels, one call
 * per time step. Between calls it keeps the previous input, for the derivative term, and a clamped
 * feedback term that plays the integral role. The same signed demand drives both outputs: a
 * positive demand heats, a negative one cools. Each side is clipped to 0..1 and then mapped into
 * its configured output range. The main method runs it against a ThermalMass with a set point that
 * ramps up and then holds.
 */
package com.norratro.pcr.simulation;

import org.tornetro.util.GeneralUtils;

public class PID {
	PIDSettings settings;
	boolean firstCycle = true;
	double lastInput;
	double feedback;
	
	
	public PID(PIDSettings settings) {
		this.settings = settings;
		resetPID();
	}
	
	/**
	 * Resets the feedback and makes the next call seed lastInput from its input, so that call adds
	 * no derivative term.
	 */
	public void resetPID() {
		firstCycle = true;
		feedback = 0.0;
	}
	
	/**
	 * Calls must come in time order, because the derivative uses the input from the previous call.
	 * For example, with the default gains, input 30 and set point 0, demand = (0 - 30) * 0.1 + 0 =
	 * -3. That gives cooling 1 and heating 0, and feedback becomes -0.03.
	 */
	public PIDOutput process(double input, double setPoint) {
		// Don't give a derivative on the first time step
		if(firstCycle) {
			lastInput = input;
			firstCycle = false;
		}
		
		// Calculate the amount of heating and cooling to apply
		double totalHeatDemand = (setPoint
				- (input + settings.derivative().get()*(input - lastInput)))
				*settings.proportional().get() + feedback;
		// Cooling demand is the mirror of heating demand, so at most one of the two clipped
		// demands is nonzero.
		double totalCoolDemand = -totalHeatDemand;
		
		// Update the integral part
		feedback += (totalHeatDemand - feedback)*settings.integral().get();
		
		// Cap the integral feedback
		if(feedback > settings.maxFeedback().get()) feedback = settings.maxFeedback().get();
		// Clamping here, before the next call reads feedback, keeps a long error from winding it
		// up without limit.
		if(feedback < settings.minFeedback().get()) feedback = settings.minFeedback().get();

		lastInput = input;
		
		// Normalize values from 0 to 1
		double normHeatDemand = clipToUnit(totalHeatDemand);
		// A clipped demand of 0.5 with a heat range of 0.2..0.8 gives 0.2 + 0.5 * 0.6 = 0.5. The
		// outer clip keeps ranges set outside 0..1 bounded.
		double heating = clipToUnit(settings.minHeatOutput().get()
				+ normHeatDemand*(settings.maxHeatOutput().get()
						- settings.minHeatOutput().get()));
		
		double normCoolDemand = clipToUnit(totalCoolDemand);
		double cooling = clipToUnit(settings.minCoolOutput().get()
				+ normCoolDemand*(settings.maxCoolOutput().get()
						- settings.minCoolOutput().get()));
		
		return new PIDOutput(heating, cooling);
	}
	
	public class PIDOutput {
		double heatingLevel;
		double coolingLevel;
		
		private PIDOutput(double heatingLevel, double coolingLevel) {
			this.heatingLevel = heatingLevel;
			this.coolingLevel = coolingLevel;
		}
		
		public double getCoolingLevel() {
			return coolingLevel;
		}
		public double getHeatingLevel() {
			return heatingLevel;
		}
	}
	
	/**
	 * Returns the value limited to the range [0, 1]. NaN falls through both tests and is returned
	 * unchanged.
	 */
	public static double clipToUnit(double clippedValue) {
		double newValue = clippedValue;
		if(newValue > 1.0) newValue = 1.0;
		if(newValue < 0.0) newValue = 0.0;
		return newValue;
	}
	
	
	public static void main(String args[]) {
		GeneralUtils.enableConsoleLogging();
		ThermalMassSettings massSettings = new ThermalMassSettings();
		ThermalMass mass = new ThermalMass(massSettings, 0.0, 30.0); 
		PIDSettings pidSettings = new PIDSettings();
		PID pid = new PID(pidSettings); 
		double timeIncrement = 0.1;
		
		// The set point rises by 10 per time unit until it reaches 100 at time 10, then holds
		// there.
		for(double time = 0; time < 20.0; time += timeIncrement) {
			double setPoint = time*10.0;
			if(setPoint > 100.0) setPoint = 100.0;
			PIDOutput response = pid.process(mass.getTemperature(), setPoint);
			mass.updateSimulation(time, response.getHeatingLevel(), response.getCoolingLevel());
			
			System.out.println(time + "\t" + mass.getTemperature());
		}
	}
}
