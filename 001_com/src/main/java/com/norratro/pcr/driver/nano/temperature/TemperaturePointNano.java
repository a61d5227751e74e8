package com.norratro.pcr.driver.nano.temperature;

public class TemperaturePointNano
{
	private final int time;
	private final int setpoint;
	private final int tempA;
	private final int tempB;
	private final int tempLid;
	private final int tempHeatsink;
	private final int vSupercap;
	
	public TemperaturePointNano(int time, int setpoint, int tempA, int tempB, int tempLid,
		int tempHeatsink, int vSupercap)
	{
		this.time = time;
		this.setpoint = setpoint;
		this.tempA = tempA;
		this.tempB = tempB;
		this.tempLid = tempLid;
		this.tempHeatsink = tempHeatsink;
		this.vSupercap = vSupercap;
	}

	public int timeI()
	{
		return time;
	}

	public int setpointI()
	{
		return setpoint;
	}

	public int tempAI()
	{
		return tempA;
	}

	public int tempBI()
	{
		return tempB;
	}

	public int tempLidI()
	{
		return tempLid;
	}

	public int tempHeatsinkI()
	{
		return tempHeatsink;
	}

	public int vSupercapI()
	{
		return vSupercap;
	}
	
	public double temperature()
	{
		// This calls the Celsius overloads, so it returns the mean of the two temperatures. For
		// example, raw values 9500000 and 9300000 give 95.0 and 93.0, which average to 94.0.
		return ((double) (tempA() + tempB()) / 2.0);
	}
	
	public double time()
	{
		return toSeconds(time);
	}

	public double setpoint()
	{
		return toCelsius(setpoint);
	}

	public double tempA()
	{
		return toCelsius(tempA);
	}

	public double tempB()
	{
		return toCelsius(tempB);
	}

	public double tempLid()
	{
		return toCelsius(tempLid);
	}

	public double tempHeatsink()
	{
		return toCelsius(tempHeatsink);
	}

	public double vSupercap()
	{
		// For example, a raw value of 4096 gives 2.0.
		return ((double) vSupercap) / 2048.0;
	}

	@Override
	public String toString()
	{
		return "time: " + time() + ", temp: " + temperature();
	}
	
	/**
	 * Convert a value in units of 1/100000 degree to a Celsius temperature.
	 * 
	 * @param value
	 * @return
	 */
	private static double toCelsius(int value)
	{
		return (double) value / 100000.0;
	}

	/**
	 * Convert a value in units of 1/16384 second to seconds
	 * 
	 * @param value
	 * @return
	 */
	private static double toSeconds(int value)
	{
		// For example, a raw value of 16384 gives 1.0 second and 8192 gives 0.5.
		return ((double) value) / 16384.0;
	}
}
