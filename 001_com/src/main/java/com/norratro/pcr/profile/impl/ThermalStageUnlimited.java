package com.norratro.pcr.profile.impl;

import com.norratro.pcr.profile.ThermalStage;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.values.ValueProcessor;
import org.tornetro.properties.values.Values;
import org.tornetro.util.Source;

/**
 * This class provides stages where temperature, time and rate have
 * no upper limit.
 */
public class ThermalStageUnlimited extends BeanDefault implements ThermalStage
{
	/**
	 * An easy way to create a basic {@link Stage}
	 */
	public static final Source<ThermalStage> STAGE_SOURCE = new Source<ThermalStage>()
	{

		@Override
		public ThermalStage get()
		{
			return new ThermalStageUnlimited();
		}
	};
	
	/**
	 * Temperature to maintain until the next change
	 */
	private Prop<Double> temperature;
	
	/**
	 * Rate meant to reach Temperature
	 */
	private Prop<Double> rate;
	
	/**
	 * The time to maintain the requested temperature
	 */
	private Prop<Double> hold; 
	
	/**
	 * Creates a new stage with default values
	 */
	public ThermalStageUnlimited()
	{
		// These are the same defaults as the other stage classes, and none of them is clipped
		// here.
		this(50.0,3.0,10.0); //defaults
	}
	
	/**
	 * Creates a new stage with specific values.
	 * Values are subject to range limits and other validation.
	 * 
	 * @param initialTemperature Temperature for this stage
	 * @param initialRate Rate for reaching this stage's temperature
	 * @param initialHold Hold time at the temperature, in seconds
	 */
	public ThermalStageUnlimited(double initialTemperature, double initialRate, double initialHold)
	{
		List<ValueProcessor<Double>> holdTimeProcessors = new ArrayList<ValueProcessor<Double>>();
		holdTimeProcessors.add(Values.round(3));
		holdTimeProcessors.add(Values.clipMoreThanOrEqual(0.001));
		// The hold time and rate only have a lower limit of 0.001, with no upper limit.
		ValueProcessor<Double> holdProcessor = Values.composite(holdTimeProcessors);

		List<ValueProcessor<Double>> tempProcessors = new ArrayList<ValueProcessor<Double>>();
		tempProcessors.add(Values.round(3));
		// The temperature is only rounded, so any value, including a negative one, is kept.
		ValueProcessor<Double> temperatureProcessor = Values.composite(tempProcessors);
		
		List<ValueProcessor<Double>> rampRateProcessors = new ArrayList<ValueProcessor<Double>>();
		rampRateProcessors.add(Values.round(3));
		rampRateProcessors.add(Values.clipMoreThanOrEqual(0.001));
		ValueProcessor<Double> rateProcessor = Values.composite(rampRateProcessors);
		
		//create props
		this.temperature = create("temperature", initialTemperature, temperatureProcessor);
		this.rate = create("rate", initialRate, rateProcessor);
		this.hold = create("hold", initialHold, holdProcessor);
	}
	
	@Override
	public Prop<Double> hold() 
	{
		return hold;
	}
	
	@Override
	public Prop<Double> rate() 
	{
		return rate;
	}
	
	@Override
	public Prop<Double> temperature() 
	{
		return temperature;
	}
	
	/**
	 * Returns a readable description of the temperature, rate and hold of this stage.
	 */
	@Override
	public String toString()
	{
		return "Thermal Stage, temp. " + temperature().get() + ", rate "+ rate().get() + ", hold " + hold.get();
	}
}
