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
 * A normal thermal stage with standard range limits.
 */
public class ThermalStageDefault extends BeanDefault implements ThermalStage
{
	/**
	 * An easy way to create a basic {@link Stage}
	 */
	public static final Source<ThermalStage> STAGE_SOURCE = new Source<ThermalStage>()
	{

		@Override
		public ThermalStage get()
		{
			return new ThermalStageDefault();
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
	public ThermalStageDefault()
	{
		// The defaults of 50, 3 and 10 are all within this class's limits.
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
	public ThermalStageDefault(double initialTemperature, double initialRate, double initialHold)
	{
		List<ValueProcessor<Double>> holdTimeProcessors = new ArrayList<ValueProcessor<Double>>();
		holdTimeProcessors.add(Values.round(3));
		// The hold time is limited to 0.001 to 36000, the temperature to 40 to 99 and the rate to
		// 0.001 to 5. Each value is rounded to three decimals before it is clipped.
		holdTimeProcessors.add(Values.clipMoreThanOrEqual(0.001));
		holdTimeProcessors.add(Values.clipLessThanOrEqual(36000.0));
		ValueProcessor<Double> holdProcessor = Values.composite(holdTimeProcessors);

		List<ValueProcessor<Double>> tempProcessors = new ArrayList<ValueProcessor<Double>>();
		tempProcessors.add(Values.round(3));
		tempProcessors.add(Values.clipMoreThanOrEqual(40.0));
		tempProcessors.add(Values.clipLessThanOrEqual(99.0));
		ValueProcessor<Double> temperatureProcessor = Values.composite(tempProcessors);
		
		List<ValueProcessor<Double>> rampRateProcessors = new ArrayList<ValueProcessor<Double>>();
		rampRateProcessors.add(Values.round(3));
		rampRateProcessors.add(Values.clipMoreThanOrEqual(0.001));
		rampRateProcessors.add(Values.clipLessThanOrEqual(5.0));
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
