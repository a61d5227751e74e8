package com.norratro.pcr.temperature.impl;

import com.norratro.pcr.temperature.TemperaturePoint;

/**
 * Value type; fields are assigned only in the constructor, which keeps the Immutable contract.
 */
public class TemperaturePointDefault implements TemperaturePoint
{
    private double time;
    private double temperature;
    private double setpoint;
    
    /**
     * @param time The seconds since the first point in the list
     * @param temperature The temperature in degrees Celsius
     * @param setpoint the setpoint for the temperature
     */
    public TemperaturePointDefault(double time, double temperature, double setpoint)
    {
        this.time = time;
        this.temperature = temperature;
        this.setpoint = setpoint;
    }
    
    /**
     * Creates a point whose setpoint equals its temperature
     * 
     * @param time The seconds since the first point in the list
     * @param temperature The temperature in degrees Celsius
     */
    public TemperaturePointDefault(double time, double temperature)
    {
        // Used where no setpoint is known, for example when reading older files.
        this(time, temperature, temperature);
    }
    
    @Override
    public double temperature()
    {
        return temperature;
    }
    
    @Override
    public double time()
    {
        return time;
    }
    
    @Override
    public String toString()
    {
        // The setpoint is left out of this text.
        return "time: " + time + ", temp: " + temperature;
    }
    
    @Override
    public double setpoint()
    {
        return setpoint;
    }
    
}
