package com.norratro.pcr.profile;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;

/**
 * Minimal attributes of a stage needed for a thermal cycle.
 * 
 *
 */
public interface ThermalStage extends Bean
{
	/**
	 * Property giving the temperature at this stage in degrees Celsius.
	 * 
	 * @return temperature
	 */
	public Prop<Double> temperature();

	/**
	 * Property giving the rate at which to ramp into this stage in degrees Celsius per
	 * second.
	 * 
	 * @return ramp rate
	 */
	public Prop<Double> rate();

	/**
	 * Property giving the time the hardware should hold at this stage after reaching
	 * the temperateure. Expressed in seconds.
	 * 
	 * @return hold time
	 */
	public Prop<Double> hold();
}
