/*
 * Bean for one Peltier element reading. Temperature, current and voltage are double properties set
 * once in the constructor.
 */
package com.norratro.pcr.driver.nano.clog;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

public class PeltierReading
extends BeanDefault
{
	private final Prop<Double> temperature;
	private final Prop<Double> current;
	private final Prop<Double> voltage;
	
	public PeltierReading(double temperature, double current, double voltage)
	{
		this.temperature = create("temperature", temperature);
		this.current = create("current", current);
		this.voltage = create("voltage", voltage);
	}

	public Prop<Double> temperature()
	{
		return temperature;
	}

	public Prop<Double> current()
	{
		return current;
	}

	public Prop<Double> voltage()
	{
		return voltage;
	}
	
	@Override
	public String toString()
	{
		// These values print unformatted, unlike the fixed-decimal formats in RecordUtils.
		return "Temp. " + temperature.get() + ", current " + current.get()
				+ ", voltage " + voltage.get();
	}
}
