package com.norratro.pcr.temperature;

import org.tornetro.properties.change.Immutable;

/**
 * Points are immutable, so they can be shared between lists without copying.
 */
public interface TemperaturePoint extends Immutable
{
    /**
     * @return the seconds since the first point in the list
     */
    public double time();
    
    /**
     * @return the temperature in degrees Celsius
     */
    public double temperature();
    
    /**
     * @return the setpoint for the temperature, in degrees Celsius
     */
    public double setpoint();
    
}
