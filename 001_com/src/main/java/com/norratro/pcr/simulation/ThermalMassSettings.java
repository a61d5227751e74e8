/*
 * Holds the editable physical constants that ThermalMass reads on each update. The temperatures
 * share one unit and the power and energy values share another. The mass divides the net energy of
 * each step to give the temperature change.
 */
package com.norratro.pcr.simulation;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

public class ThermalMassSettings extends BeanDefault {
	private final Prop<Double> fanPowerToAirSpeedCoefficient = editable(
			"fanPowerToAirSpeedCoefficient", 1.0);
	
	private final Prop<Double> coolingAirTemperature = editable(
			"coolingAirTemperature", 20.0);
	
	private final Prop<Double> coolingCoefficient = editable(
			"coolingCoefficient", 1.0);
	
	/**
	 * Applied to the air speed factor. With a factor of 1 the exponent has no effect, whatever its
	 * value.
	 */
	private final Prop<Double> coolingExponent= editable(
			"coolingExponent", 0.7);
	
	private final Prop<Double> maxHeatingPower = editable(
			"maxHeatingPower", 140.0);
	
	/**
	 * Heat capacity of the body. With the default of 10, a net energy of 14 (full heat for 0.1)
	 * raises the temperature by 1.4 degrees before losses.
	 */
	private final Prop<Double> thermalMass = editable(
			"thermalMass", 10.0);
	
	/**
	 * Added to the fan-driven coefficient, so the body still loses heat toward the air temperature
	 * when the cooling level is 0.
	 */
	private final Prop<Double> staticCooling = editable(
			"staticCooling", 0.3);

	
	public Prop<Double> fanPowerToAirSpeedCoefficient() {
		return fanPowerToAirSpeedCoefficient;
	}
	public Prop<Double> coolingAirTemperature() {
		return coolingAirTemperature;
	}
	public Prop<Double> coolingCoefficient() {
		return coolingCoefficient;
	}
	public Prop<Double> coolingExponent() {
		return coolingExponent;
	}
	public Prop<Double> maxHeatingPower() {
		return maxHeatingPower;
	}
	public Prop<Double> thermalMass() {
		return thermalMass;
	}
	public Prop<Double> staticCooling() {
		return staticCooling;
	}
}
