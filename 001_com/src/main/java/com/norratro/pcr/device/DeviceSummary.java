package com.norratro.pcr.device;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.view.info.Named;

/**
 * Provides a summary of the general capabilities of
 * some device, along with a name for the device.
 *
 */
public interface DeviceSummary extends Bean, Named
{
	/** The initial temperature of the device */
	Prop<Double> initialTemperature();
	
	/** Maximum heating rate of device, in degrees c per second,
	 * during temperature increases. */
	Prop<Double> maximumHeatingRate();
	
	/** Maximum cooling rate of device, in degrees c per second,
	 * during temperature decreases. */
	Prop<Double> maximumCoolingRate();

	
	
	/** Minimum high cycle time */
	Prop<Double> minimumHighCycleTime();

	/** Minimum low cycle time */
	Prop<Double> minimumLowCycleTime();

	/** Minimum total cycle time, in seconds */
	Prop<Double> minimumCycleTotalTime();

	/** Minimum hold temperature, in degrees Celsius */
	Prop<Double> minimumHoldTemperature();

	/** Maximum hold temperature, in degrees Celsius */
	Prop<Double> maximumHoldTemperature();

	/** Minimum hold time, in seconds */
	Prop<Double> minimumHoldTime();

	/** Minimum hold time for hold within cycle time, in seconds */
	Prop<Double> minimumCyclingHoldTime();

	/** Maximum hold time, in seconds */
	Prop<Double> maximumHoldTime();

	/** Minimum mid-cycle time, in seconds */
	Prop<Double> minimumMidCycleTime();
	
	/** The number of wells */
	Prop<Integer> wellCount();
	
	
	/* * * * * * * * * * * * * * * * * * * * *\
	|* Properties for Fast Hold Acquisitions *|
	\* * * * * * * * * * * * * * * * * * * * */
	
	/**
	 * The minimum number of seconds of a hold without fluorescence
	 * acquisitions
	 */
	Prop<Double> fhaMinimumNonAcquisitionHold();
	
	/**
	 * The minimum total length of a hold in order for any part of
	 * it to be turned off.
	 */
	Prop<Double> fhaMinimumTotalHold();
	
	/**
	 * Factor used to calculate the length of the pre-acquisition hold
	 * from the hold time.
	 */
	Prop<Double> fhaPreAcquisitionHoldFactor();
	
	/**
	 * The maximum length of the pre-acquisition hold.
	 */
	Prop<Double> fhaPreAcquisitionHoldMaximum();
	
	/**
	 * Calculates the acquisition seconds for a hold with the given length
	 * in seconds.
	 * 
	 * @param fullHoldLength length of the hold, in seconds
	 * @return the acquisition seconds
	 */
	double fhaAcquisitionsSecondsFromHoldTime(Double fullHoldLength);
	
	
	/**
	 * Shared path steps, one per property, each mapping a summary to that property so that views
	 * can bind through a path; each step only forwards to its getter.
	 */
	PathStep<DeviceSummary, Double> toInitialTemperature = new PathStep<DeviceSummary, Double>()
    {
            @Override
            public Prop<Double> transform(DeviceSummary s)
            {
            	return s.initialTemperature();
            }
    };
	PathStep<DeviceSummary, Double> toMaximumHeatingRate = new PathStep<DeviceSummary, Double>()
    {
            @Override
            public Prop<Double> transform(DeviceSummary s)
            {
            	return s.maximumHeatingRate();
            }
    };
	PathStep<DeviceSummary, Double> toMaximumCoolingRate = new PathStep<DeviceSummary, Double>()
    {
            @Override
            public Prop<Double> transform(DeviceSummary s)
            {
            	return s.maximumCoolingRate();
            }
    };
	
	PathStep<DeviceSummary, Double> toMinimumHighCycleTime = new PathStep<DeviceSummary, Double>()
    {
            @Override
            public Prop<Double> transform(DeviceSummary s)
            {
            	return s.minimumHighCycleTime();
            }
    };
	PathStep<DeviceSummary, Double> toMinimumLowCycleTime = new PathStep<DeviceSummary, Double>()
    {
            @Override
            public Prop<Double> transform(DeviceSummary s)
            {
            	return s.minimumLowCycleTime();
            }
    };
	PathStep<DeviceSummary, Double> toMinimumCycleTotalTime = new PathStep<DeviceSummary, Double>()
    {
            @Override
            public Prop<Double> transform(DeviceSummary s)
            {
            	return s.minimumCycleTotalTime();
            }
    };
	
	PathStep<DeviceSummary, Double> toMinimumHoldTemperature = new PathStep<DeviceSummary, Double>()
    {
            @Override
            public Prop<Double> transform(DeviceSummary s)
            {
            	return s.minimumHoldTemperature();
            }
    };
	PathStep<DeviceSummary, Double> toMaximumHoldTemperature = new PathStep<DeviceSummary, Double>()
    {
            @Override
            public Prop<Double> transform(DeviceSummary s)
            {
            	return s.maximumHoldTemperature();
            }
    };
	PathStep<DeviceSummary, Double> toMinimumHoldTime = new PathStep<DeviceSummary, Double>()
    {
            @Override
            public Prop<Double> transform(DeviceSummary s)
            {
            	return s.minimumHoldTime();
            }
    };
	PathStep<DeviceSummary, Double> toMinimumCyclingHoldTime = new PathStep<DeviceSummary, Double>()
    {
            @Override
            public Prop<Double> transform(DeviceSummary s)
            {
            	return s.minimumCyclingHoldTime();
            }
    };
	PathStep<DeviceSummary, Double> toMaximumHoldTime = new PathStep<DeviceSummary, Double>()
    {
            @Override
            public Prop<Double> transform(DeviceSummary s)
            {
            	return s.maximumHoldTime();
            }
    };
	PathStep<DeviceSummary, Double> toMinimumMidCycleTime = new PathStep<DeviceSummary, Double>()
    {
            @Override
            public Prop<Double> transform(DeviceSummary s)
            {
            	return s.minimumMidCycleTime();
            }
    };
	PathStep<DeviceSummary, Integer> toWellCount = new PathStep<DeviceSummary, Integer>()
    {
            @Override
            public Prop<Integer> transform(DeviceSummary s)
            {
            	return s.wellCount();
            }
    };
	
	/**
	 * Steps for the fast hold acquisition properties, which feed
	 * fhaAcquisitionsSecondsFromHoldTime.
	 */
	PathStep<DeviceSummary, Double> toFhaMinimumNonAcquisitionHold = new PathStep<DeviceSummary, Double>()
    {
            @Override
            public Prop<Double> transform(DeviceSummary s)
            {
            	return s.fhaMinimumNonAcquisitionHold();
            }
    };
	PathStep<DeviceSummary, Double> toFhaMinimumTotalHold = new PathStep<DeviceSummary, Double>()
    {
            @Override
            public Prop<Double> transform(DeviceSummary s)
            {
            	return s.fhaMinimumTotalHold();
            }
    };
	
	PathStep<DeviceSummary, Double> toFhaPreAcquisitionHoldFactor = new PathStep<DeviceSummary, Double>()
    {
            @Override
            public Prop<Double> transform(DeviceSummary s)
            {
            	return s.fhaPreAcquisitionHoldFactor();
            }
    };
	PathStep<DeviceSummary, Double> toFhaPreAcquisitionHoldMaximum = new PathStep<DeviceSummary, Double>()
    {
            @Override
            public Prop<Double> transform(DeviceSummary s)
            {
            	return s.fhaPreAcquisitionHoldMaximum();
            }
    };
}
