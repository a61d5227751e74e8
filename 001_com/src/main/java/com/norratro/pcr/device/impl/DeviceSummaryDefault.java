/*
 * Holds a fixed description of a device's capabilities as named bean properties, built from five
 * caller-supplied values, with every other limit set to a constant. The constructor creates each
 * property once through the inherited create call, and each getter hands back that same instance.
 * Equality compares the property values, hashing is constant, and the fast-hold acquisition
 * calculation is passed to the shared DeviceSummaryFHA helper along with this summary.
 */
package com.norratro.pcr.device.impl;

import com.norratro.pcr.device.DeviceSummary;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;

/**
 * Default DeviceSummary
 *
 */
public class DeviceSummaryDefault extends BeanDefault implements DeviceSummary, Immutable
{
	/** Initial temperature */
	private final Prop<Double> initialTemperature;
	
	
	/** Cooling rate */
	private final Prop<Double> maximumCoolingRate;
	
	/** Heating rate */
	private final Prop<Double> maximumHeatingRate;
	

	/** Name of device */
	private final Prop<String> name;
	
	/** Well count */
	private final Prop<Integer> wellCount;
	

	/** Minimum high cycle time */
	private final Prop<Double> minimumHighCycleTime;
	/** Minimum low cycle time */
	private final Prop<Double> minimumLowCycleTime;
	/** Minimum total cycle time, in seconds */
	private final Prop<Double> minimumCycleTotalTime;
	/** Minimum hold temperature, in degrees Celsius */
	private final Prop<Double> minimumHoldTemperature;
	/** Maximum hold temperature, in degrees Celsius */
	private final Prop<Double> maximumHoldTemperature;
	/** Minimum hold time, in seconds */
	private final Prop<Double> minimumHoldTime;
	/** Minimum hold time for hold within cycle time, in seconds */
	private final Prop<Double> minimumCyclingHoldTime;
	/** Maximum hold time, in seconds */
	private final Prop<Double> maximumHoldTime;
	/** Minimum mid-cycle time, in seconds */
	private final Prop<Double> minimumMidCycleTime;
	
	
	
	/**
	 * Minimum fast acquisition hold
	 * @see getter method
	 */
	private final Prop<Double> fhaMinimumNonAcquisitionHold;
	
	/**
	 * @see getter method
	 */
	private final Prop<Double> fhaMinimumTotalHold;
	
	/**
	 * @see getter method
	 */
	private final Prop<Double> fhaPreAcquisitionHoldFactor;
	
	/**
	 * @see getter method
	 */
	private final Prop<Double> fhaPreAcquisitionHoldMaximum;
	
	
	
	/**
	 * The annotation lists the five constructor parameters in the same order as the parameter
	 * list. They use the same spellings as the property names given to create.
	 */
	@Using({
		"initialTemperature",
		"maximumCoolingRate",
		"maximumHeatingRate",
		"name",
		"wellCount"
		})
	public DeviceSummaryDefault(Double initialTemperature, Double maximumCoolingRate, Double maximumHeatingRate, 
			String name, Integer wellCount)
	{
		// Only these five values come from the caller; each is wrapped under the same name the
		// annotation above uses.
		this.initialTemperature = create("initialTemperature", initialTemperature);
		
		this.maximumCoolingRate = create("maximumCoolingRate", maximumCoolingRate);
		this.maximumHeatingRate = create("maximumHeatingRate", maximumHeatingRate);

		// The cycle time minimums are fixed at 0.0 in this class; DeviceSummaryExtended is the
		// variant that takes them from the caller.
		this.minimumHighCycleTime = create("minimumHighCycleTime", 0.0);
		this.minimumLowCycleTime = create("minimumLowCycleTime", 0.0);
		this.minimumCycleTotalTime = create("minimumCycleTotalTime", 0.0);
		
		// Hold temperatures default to the range 40.0 to 99.0 degrees Celsius.
		this.minimumHoldTemperature = create("minimumHoldTemperature", 40.0);
		this.maximumHoldTemperature = create("maximumHoldTemperature", 99.0);
		this.minimumHoldTime = create("minimumHoldTime", 0.0);
		this.minimumCyclingHoldTime = create("minimumCyclingHoldTime", 0.0);
		// 36000.0 seconds allows at most a ten hour hold (36000 / 3600 = 10).
		this.maximumHoldTime = create("maximumHoldTime", 36000.0);
		this.minimumMidCycleTime = create("minimumMidCycleTime", 0.0);
		
		//1 second minimum without acquisitions
		this.fhaMinimumNonAcquisitionHold = create("fhaMinimumNonAcquisitionHold", 1.0);
		
		//20 seconds minimum total hold
		this.fhaMinimumTotalHold = create("fhaMinimumTotalHold", 20.0);
		
		// The interface describes this as the factor applied to a hold's length to get the
		// pre-acquisition hold. Unlike the second-valued neighbours it has no unit, and the length
		// it yields is bounded by the maximum set next.
		this.fhaPreAcquisitionHoldFactor = create("fhaPreAcquisitionHoldFactor", 0.2);
		
		//10 seconds maximum pre-acquisitions hold
		this.fhaPreAcquisitionHoldMaximum = create("fhaPreAcquisitionHoldMaximum", 10.0);
		
		this.name = create("name", name);
		this.wellCount = create("wellCount", wellCount);
	}
	
	
	
	/**
	 * Each getter returns the field itself, so repeated calls hand out the same Prop instance.
	 */
	@Override
	public Prop<Double> maximumCoolingRate()
	{
		return this.maximumCoolingRate;
	}
	@Override
	public Prop<Double> maximumHeatingRate()
	{
		return this.maximumHeatingRate;
	}

	@Override
	public Prop<Double> minimumHighCycleTime()
	{
		return this.minimumHighCycleTime;
	}
	@Override
	public Prop<Double> minimumLowCycleTime()
	{
		return this.minimumLowCycleTime;
	}
	@Override
	public Prop<Double> minimumCycleTotalTime()
	{
		return this.minimumCycleTotalTime;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<Double> minimumHoldTemperature()
	{
		return this.minimumHoldTemperature;
	}
	@Override
	public Prop<Double> maximumHoldTemperature()
	{
		return this.maximumHoldTemperature;
	}
	@Override
	public Prop<Double> minimumHoldTime()
	{
		return this.minimumHoldTime;
	}
	@Override
	public Prop<Double> maximumHoldTime()
	{
		return this.maximumHoldTime;
	}
	@Override
	public Prop<Double> minimumCyclingHoldTime()
	{
		return this.minimumCyclingHoldTime;
	}
	@Override
	public Prop<Double> minimumMidCycleTime()
	{
		return this.minimumMidCycleTime;
	}
	@Override
	public Prop<String> name()
	{
		return this.name;
	}
	@Override
	public Prop<Double> initialTemperature()
	{
		return this.initialTemperature;
	}
	@Override
	public Prop<Integer> wellCount()
	{
		return this.wellCount;
	}
	
	
	/**
	 * No constructor argument feeds the four fast-hold properties, so they always start at the
	 * constants set in the constructor.
	 */
	@Override
	public Prop<Double> fhaMinimumNonAcquisitionHold()
	{
		return this.fhaMinimumNonAcquisitionHold;
	}



	@Override
	public Prop<Double> fhaMinimumTotalHold()
	{
		return this.fhaMinimumTotalHold;
	}



	@Override
	public Prop<Double> fhaPreAcquisitionHoldFactor()
	{
		return this.fhaPreAcquisitionHoldFactor;
	}



	@Override
	public Prop<Double> fhaPreAcquisitionHoldMaximum()
	{
		return this.fhaPreAcquisitionHoldMaximum;
	}



	/**
	 * A constant hash stays consistent with equals whatever the property values, because equal
	 * objects must share a hash code. As a result, every instance lands in the same bucket of a
	 * hash-based collection.
	 */
	@Override
	public int hashCode()
	{
		return 0;
	}
	@Override
	public boolean equals(Object o)
	{
		if(o == null)
		{
			return false;
		}
		
		if(o == this)
		{
			return true;
		}
		
		// Only this class or a subclass can match, so a DeviceSummaryExtended holding identical
		// values is never equal to this one.
		if(o instanceof DeviceSummaryDefault)
		{
			DeviceSummaryDefault d = (DeviceSummaryDefault)o;
			
			// Values are compared pair by pair and the chain stops at the first difference. If a
			// get() on this side returns null, calling equals on it throws NullPointerException.
			// Double.equals treats 0.0 and -0.0 as different and NaN as equal to itself.
			return
				initialTemperature.get().equals(d.initialTemperature.get()) &&
				
				maximumCoolingRate.get().equals(d.maximumCoolingRate.get()) &&
				maximumHeatingRate.get().equals(d.maximumHeatingRate.get()) &&
				
				name.get().equals(d.name.get()) &&
				wellCount.get().equals(d.wellCount.get()) &&
				
				minimumHighCycleTime.get().equals(d.minimumHighCycleTime.get()) &&
				minimumLowCycleTime.get().equals(d.minimumLowCycleTime.get()) &&
				minimumCycleTotalTime.get().equals(d.minimumCycleTotalTime.get()) &&
				
				minimumHoldTemperature.get().equals(d.minimumHoldTemperature.get()) &&
				maximumHoldTemperature.get().equals(d.maximumHoldTemperature.get()) &&
				minimumHoldTime.get().equals(d.minimumHoldTime.get()) &&
				minimumCyclingHoldTime.get().equals(d.minimumCyclingHoldTime.get()) &&
				maximumHoldTime.get().equals(d.maximumHoldTime.get()) &&
				
				fhaMinimumNonAcquisitionHold.get().equals(d.fhaMinimumNonAcquisitionHold.get()) &&
				
				fhaMinimumTotalHold.get().equals(d.fhaMinimumTotalHold.get()) &&
				fhaPreAcquisitionHoldFactor.get().equals(d.fhaPreAcquisitionHoldFactor.get()) &&
				fhaPreAcquisitionHoldMaximum.get().equals(d.fhaPreAcquisitionHoldMaximum.get());
		}
		
		return false;
	}



	/**
	 * Passes this summary and the unchanged hold length to the static helper in DeviceSummaryFHA,
	 * so this class adds no calculation of its own.
	 */
	@Override
	public double fhaAcquisitionsSecondsFromHoldTime(Double fullHoldLength)
	{
		return DeviceSummaryFHA.fhaAcquisitionsSecondsFromHoldTime(this, fullHoldLength);
	}
	
	/**
	 * Shows the device by name only; a null name makes this return null.
	 */
	@Override
	public String toString()
	{
		return name().get();
	}

}
