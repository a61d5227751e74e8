package com.norratro.pcr.profile.cycling.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.comparison.ComparisonType;
import org.tornetro.properties.Prop;
import org.tornetro.properties.values.Values;
import org.tornetro.util.Source;

/**
 * Describes a segment within the main stage program, a bit like a mini-cycle
 */
public class CyclingPlateSegment extends BeanDefault
{
	/**
	 * Source for creating new instances
	 */
	public static final Source<CyclingPlateSegment> SOURCE = new Source<CyclingPlateSegment>()
	{
		@Override
		public CyclingPlateSegment get()
		{
			// Each call makes a new segment with default values.
			return new CyclingPlateSegment();
		}
		
	};

	/**
	 * Temperature in deg C of the heating block associated with this stage
	 */
	private final Prop<Double> targetTemperature = this.<Double>editable("targetTemperature", 60.0);
	
	/**
	 * Amount of time to hold the sample at {@link #targetTemperature()}
	 */
	private final Prop<Double> holdTime = this.<Double>create("holdTime", 10.0, 
			Values.<Double>comparison(ComparisonType.MORE_THAN_OR_EQUAL, 0.0));
	
	/**
	 * Rate at which the heating block will change temperature when transitioning to this stage
	 */
	private final Prop<Double> rampRate = this.<Double>create("rampRate", 2.0, 
			Values.<Double>comparison(ComparisonType.MORE_THAN, 0.0));
	
	/**
	 * A secondary target temperature for this stage, used for steadily stepping
	 * the stage temperature on different cycles.
	 * Not used if {@link #stepSizeTemp()} is zero.
	 */
	private final Prop<Double> secondaryTargetTemperature = this.<Double>editable("secondaryTargetTemperature", 50.0);
	
	/**
	 * The increment in temperature which can be applied each cycle to this stage.
	 * Not used if this value is zero.
	 */
	private final Prop<Double> stepSizeTemp = this.<Double>create("stepSizeTemp", 0.0, Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 0.0));
	
	/**
	 * The number of cycles to delay the start of incrementing this stage
	 */
	private final Prop<Integer> stepDelayCycles = this.<Integer>create("stepDelayCycles", 0, Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 0));
	
	/**
	 * The mode for acquiring results on this stage
	 */
	private final Prop<CyclingPlateAcquisitionMode> acquisitionMode = editable(CyclingPlateAcquisitionMode.class, "acquisitionMode", CyclingPlateAcquisitionMode.NONE);
	
	/**
	 * Temperature in deg C of the heating block associated with this stage
	 */
	public Prop<Double> targetTemperature()
	{
		return targetTemperature;
	}
	
	/**
	 * Amount of time to hold the sample at {@link #targetTemperature()}
	 */
	public Prop<Double> holdTime()
	{
		return holdTime;
	}
	
	/**
	 * Rate at which the heating block will change temperature when transitioning to this stage
	 */
	public Prop<Double> rampRate()
	{
		return rampRate;
	}
	
	/**
	 * A secondary target temperature for this stage, used for steadily stepping
	 * the stage temperature on different cycles.
	 * Not used if {@link #stepSizeTemp()} is zero.
	 */
	public Prop<Double> secondaryTargetTemperature()
	{
		return secondaryTargetTemperature;
	}
	
	/**
	 * The increment in temperature which can be applied each cycle to this stage.
	 * Not used if this value is zero.
	 */
	public Prop<Double> stepSizeTemp()
	{
		return stepSizeTemp;
	}
	
	/**
	 * The number of cycles to delay the start of incrementing this stage
	 */
	public Prop<Integer> stepDelayCycles()
	{
		return stepDelayCycles;
	}
	
	/**
	 * The mode for acquiring results on this stage
	 */
	public Prop<CyclingPlateAcquisitionMode> acquisitionMode()
	{
		return acquisitionMode;
	}
	
	/**
	 * Calculate a temperature in degC which is appropriate for the given cycle index (zero-indexed)
	 * @param cycle non-negative index of cycle
	 * @return temperature in this stage
	 */
	public double temperatureForCycle(int cycle)
	{
		// Steps from the target towards the secondary target by stepSizeTemp each cycle after
		// stepDelayCycles, never passing the secondary target.
		double temp = targetTemperature().get();
		double secondaryTemp = secondaryTargetTemperature().get();

		// Increment used for increasing temperature each cycle
		double step = Math.abs(stepSizeTemp.get());
		int delay = stepDelayCycles.get();
		
		if (step == 0)
		{
			return temp;
		}
		
		if (temp == secondaryTemp)
		{
			return temp;
		}
		
		int deltaCycle = cycle - delay;
		// The delay cycle itself, and any cycle before it, use the unstepped target.
		if (deltaCycle <= 0)
		{
			return temp;
		}
		
		// E.g. target 60, secondary 50, step 0.5, delay 2: cycle 5 gives deltaCycle 3, delta 1.5,
		// so 58.5; from cycle 22 on the delta caps at 10, giving 50.
		double tempDelta = step * deltaCycle;
		
		// Limit the temperature increment to the difference between target temperatures
		double maxTemp = Math.abs(temp - secondaryTemp);
		if (tempDelta > maxTemp)
		{
			tempDelta = maxTemp;
		}
		
		// Moves downward when the secondary is lower, otherwise upward.
		double adjustedTemperature = secondaryTemp < temp ? temp - tempDelta : temp + tempDelta;
		return adjustedTemperature;
	}
}
