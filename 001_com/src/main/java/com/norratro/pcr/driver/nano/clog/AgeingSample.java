/*
 * Bean for one ageing sample as filled in by AgeingRecordConverter: the elapsed time in seconds,
 * readings from two Peltier elements, and the supercap voltage.
 */
package com.norratro.pcr.driver.nano.clog;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

public class AgeingSample
extends BeanDefault
{
	private final Prop<Double> time;
	private final Prop<PeltierReading> peltierA;
	private final Prop<PeltierReading> peltierB;
	private final Prop<Double> superCapVoltage;

	public AgeingSample(double time, PeltierReading peltierA, PeltierReading peltierB,
		double superCapVoltage)
	{
		this.time = create("time", time);
		this.peltierA = create(PeltierReading.class, "peltierA", peltierA);
		this.peltierB = create(PeltierReading.class, "peltierB", peltierB);
		this.superCapVoltage = create("superCapVoltage", superCapVoltage);
	}

	public Prop<Double> time()
	{
		return time;
	}

	public Prop<PeltierReading> peltierA()
	{
		return peltierA;
	}

	public Prop<PeltierReading> peltierB()
	{
		return peltierB;
	}

	public Prop<Double> superCapVoltage()
	{
		return superCapVoltage;
	}
	
	@Override
	public String toString()
	{
		// Time and voltage use the shared RecordUtils formats with two and four decimals, so 1.5
		// prints as 1.50 and 2 prints as 2.0000. The Peltier readings use their own toString.
		return "Time " + RecordUtils.timeInSecondsFormat.format(time.get())
				+ ", Peltier A " + peltierA.get() + ", Peltier B " + peltierB.get()
				+ ", supercap V " + RecordUtils.voltageFormat.format(superCapVoltage.get());
	}
}
