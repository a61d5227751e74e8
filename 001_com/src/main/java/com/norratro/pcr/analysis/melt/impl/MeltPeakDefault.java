package com.norratro.pcr.analysis.melt.impl;

import com.norratro.pcr.analysis.melt.MeltPeak;

import java.text.DecimalFormat;

/**
 * A default implementation of the interface MeltPeak.
 *
 */
public class MeltPeakDefault implements MeltPeak
{
	/** Temperature (x-coordinate) of peak on melt curve graph*/
	double temperature;
	/** Amplitude (y-coordinate) of peak on melt curve graph*/
	double amplitude;
	
	// Decimal format for name
	DecimalFormat format = new DecimalFormat("0.00"); 
	
	/**
	 * @param temperature
	 */
	public MeltPeakDefault(double temperature)
	{
		// Amplitude defaults to 0.0 when only the temperature is known.
		this.temperature = temperature;
		this.amplitude = 0.0;
	}
	
	/**
	 * Constructor taking the details of the new MeltPeak object
	 * @param temperature
	 * @param amplitude
	 */
	public MeltPeakDefault(double temperature, double amplitude)
	{
		this.temperature = temperature;
		this.amplitude = amplitude;
	}

	/**
	 * Returns the temperature (x-coordinate) of the peak on the melt curve graph
	 * @see MeltPeak#getTemperature()
	 */
	public double getTemperature()
	{
		return temperature;
	}

	/**
	 * Returns the amplitude (y-coordinate) of the peak on the melt curve graph
	 * @see MeltPeak#getAmplitude()
	 */
	public double getAmplitude()
	{
		return amplitude;
	}

	/**
	 * Only the temperature, to two decimals, is shown; amplitude is left out, so two peaks at
	 * 71.234 and 71.236 both print "71.23".
	 */
	@Override
	public String toString()
	{
		return format.format(getTemperature());
	}
}
