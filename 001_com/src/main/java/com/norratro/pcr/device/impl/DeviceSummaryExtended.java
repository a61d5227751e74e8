/*
 * Describes a device's capabilities as named bean properties. The caller supplies the temperature,
 * the rates, the name, the well count and every cycle and hold limit, while the four fast-hold
 * acquisition values are fixed. The constructor creates each property once, the getters return
 * those same instances, and equals compares their values one by one. Hashing is constant, and the
 * fast-hold acquisition seconds come from the shared DeviceSummaryFHA helper, called with this
 * summary.
 */
package com.norratro.pcr.device.impl;

import com.norratro.pcr.device.DeviceSummary;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;

/**
 * DeviceSummary with all properties except the fast hold
 * acquisition ones set by constructor.
 *
 */
public class DeviceSummaryExtended extends BeanDefault implements DeviceSummary, Immutable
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
	 * The fourteen names match the constructor parameters one for one and in order. The same
	 * strings serve as the property names passed to create.
	 */
	@Using({
		"initialTemperature",
		"maximumCoolingRate",
		"maximumHeatingRate",
		"name",
		"wellCount",
		"minimumHighCycleTime",
		"minimumLowCycleTime",
		"minimumCycleTotalTime",
		"minimumHoldTemperature",
		"maximumHoldTemperature",
		"minimumHoldTime",
		"minimumCyclingHoldTime",
		"maximumHoldTime",
		"minimumMidCycleTime"
		})
	public DeviceSummaryExtended(Double initialTemperature, Double maximumCoolingRate, Double maximumHeatingRate, 
			String name, Integer wellCount, Double minimumHighCycleTime, Double minimumLowCycleTime, 
			Double minimumCycleTotalTime, Double minimumHoldTemperature, Double maximumHoldTemperature, 
			Double minimumHoldTime, Double minimumCyclingHoldTime, Double maximumHoldTime, 
			Double minimumMidCycleTime)
	{
		// No range or ordering checks are made here; for example, nothing ensures the minimum hold
		// temperature does not exceed the maximum.
		this.initialTemperature = create("initialTemperature", initialTemperature);
		
		this.maximumCoolingRate = create("maximumCoolingRate", maximumCoolingRate);
		this.maximumHeatingRate = create("maximumHeatingRate", maximumHeatingRate);

		// The cycle minimums come from the caller, unlike DeviceSummaryDefault, which fixes them
		// at 0.0.
		this.minimumHighCycleTime = create("minimumHighCycleTime", minimumHighCycleTime);
		this.minimumLowCycleTime = create("minimumLowCycleTime", minimumLowCycleTime);
		this.minimumCycleTotalTime = create("minimumCycleTotalTime", minimumCycleTotalTime);
		
		// The hold limits are caller-supplied here. DeviceSummaryDefault instead uses 40.0 to 99.0
		// degrees Celsius and a 36000 second maximum hold.
		this.minimumHoldTemperature = create("minimumHoldTemperature", minimumHoldTemperature);
		this.maximumHoldTemperature = create("maximumHoldTemperature", maximumHoldTemperature);
		this.minimumHoldTime = create("minimumHoldTime", minimumHoldTime);
		this.minimumCyclingHoldTime = create("minimumCyclingHoldTime", minimumCyclingHoldTime);
		this.maximumHoldTime = create("maximumHoldTime", maximumHoldTime);
		this.minimumMidCycleTime = create("minimumMidCycleTime", minimumMidCycleTime);
		
		//Fast hold acquisition values are fixed defaults, not set by constructor
		this.fhaMinimumNonAcquisitionHold = create("fhaMinimumNonAcquisitionHold", 1.0);
		// These constants equal those in DeviceSummaryDefault: a 20 second minimum total hold, a
		// 0.2 pre-acquisition factor and a 10 second pre-acquisition maximum, next to the 1 second
		// minimum non-acquisition hold above. The two classes therefore start with the same
		// fast-hold settings.
		this.fhaMinimumTotalHold = create("fhaMinimumTotalHold", 20.0);
		this.fhaPreAcquisitionHoldFactor = create("fhaPreAcquisitionHoldFactor", 0.2);
		this.fhaPreAcquisitionHoldMaximum = create("fhaPreAcquisitionHoldMaximum", 10.0);
		
		// The name property is also what toString returns.
		this.name = create("name", name);
		this.wellCount = create("wellCount", wellCount);
	}
	
	
	
	/**
	 * Getters return the stored field, so each call yields the same Prop instance.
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
	 * The four fast-hold getters return properties created from the constants above, whatever
	 * values were passed to the constructor.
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
	 * Returning 0 for every instance keeps the hash consistent with equals for any values, but
	 * puts all instances in one bucket of a hash-based collection.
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
		
		// Only this class or a subclass can match, so a DeviceSummaryDefault with the same values
		// compares unequal.
		if(o instanceof DeviceSummaryExtended)
		{
			// The comparison stops at the first differing pair. Double.equals treats 0.0 and -0.0
			// as different and NaN as equal to itself.
			DeviceSummaryExtended d = (DeviceSummaryExtended)o;
			
			// Every constructor value is compared, including minimumMidCycleTime.
			// Null values throw NullPointerException.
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
				minimumMidCycleTime.get().equals(d.minimumMidCycleTime.get()) &&
				
				fhaMinimumNonAcquisitionHold.get().equals(d.fhaMinimumNonAcquisitionHold.get()) &&
				
				fhaMinimumTotalHold.get().equals(d.fhaMinimumTotalHold.get()) &&
				fhaPreAcquisitionHoldFactor.get().equals(d.fhaPreAcquisitionHoldFactor.get()) &&
				fhaPreAcquisitionHoldMaximum.get().equals(d.fhaPreAcquisitionHoldMaximum.get());
		}
		
		// Any other type is unequal here, including other DeviceSummary implementations.
		return false;
	}



	/**
	 * Makes the same DeviceSummaryFHA call as DeviceSummaryDefault, passing this summary and the
	 * unchanged hold length.
	 */
	@Override
	public double fhaAcquisitionsSecondsFromHoldTime(Double fullHoldLength)
	{
		return DeviceSummaryFHA.fhaAcquisitionsSecondsFromHoldTime(this, fullHoldLength);
	}
	
	/**
	 * Returns the name value alone, which is null if the name property holds null.
	 */
	@Override
	public String toString()
	{
		return name().get();
	}

}
