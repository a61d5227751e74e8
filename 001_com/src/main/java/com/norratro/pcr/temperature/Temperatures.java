package com.norratro.pcr.temperature;

import org.tornetro.bean.Bean;
import org.tornetro.properties.list.ListProp;

/**
 * Represents a set of readings over time from the thermocouple
 */
public interface Temperatures extends Bean
{
    /**
     * Readings in time order, each holding time, temperature and setpoint.
     */
    public ListProp<TemperaturePoint> contents();
    
}
