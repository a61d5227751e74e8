package com.norratro.pcr.device.impl;

import com.norratro.pcr.device.DeviceSummary;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;

/**
 * Default implementation of {@link DeviceSummary}
 */
public class DeviceSummaryFHA extends BeanDefault implements DeviceSummary, Immutable
{
	/**
	 * Initial temperature in C, which must have been readable before generating this template
	 */
	private final Prop<Double> initialTemperature;

	
	/**
	 * Maximum cooling rate (C / s), as a positive value.
	 */
	private final Prop<Double> maximumCoolingRate;

	/**
	 * Maximum heating rate (C / s), as a positive value.
	 */
	private final Prop<Double> maximumHeatingRate;


	/**
	 * Minimum times allowed in a high temperature of a cycle
	 */
	private final Prop<Double> minimumHighCycleTime;

	/**
	 * Minimum times allowed in a low temperature holding step in a cycle
	 */
	private final Prop<Double> minimumLowCycleTime;

	

	/**
	 * Minimum times allowed in a complete cycle: high + low + mid temperature + ramps etc.
	 */
	private final Prop<Double> minimumCycleTotalTime;
	
	
	
	

	/**
	 * Minimum and maximum temperatures allowed in a holding step
	 */
	private final Prop<Double> minimumHoldTemperature;
	/**
	 * Both hold temperature bounds are in C like initialTemperature, and a regular hold
	 * temperature is expected to lie between them.
	 */
	private final Prop<Double> maximumHoldTemperature;		
	
	/**
	 * Minimum times allowed in a holding step
	 */
	private final Prop<Double> minimumHoldTime;
	
	/**
	 * Minimum times allowed in a cycling step
	 */
	private final Prop<Double> minimumCyclingHoldTime;
	
	/**
	 * Maximum times allowed in a holding step
	 */
	private final Prop<Double> maximumHoldTime;

	/**
	 * Minimum times allowed in a single mid temperature cycle step.
	 * This typically needs to be sufficiently long that the flourescence
	 * camera can switch from autoshutter mode to analog mode.
	 */
	private final Prop<Double> minimumMidCycleTime;

	

	
	
	/**
	 * The minimum time (seconds) a hold step not involving acquisition can be
	 */
	private final Prop<Double> fhaMinimumNonAcquisitionHold;
	
	/**
	 * The minimum time (seconds) which can be used for the entire PCR step of the FHA test
	 * (first 3 steps in FHA sequence, including pre-holds and acquisitions).
	 */
	private final Prop<Double> fhaMinimumTotalHold;
	
	/**
	 * Ratio of the time which is used for holding at the fragment hold without any autoshutter acquisitions
	 */	
	private final Prop<Double> fhaPreAcquisitionHoldFactor;
	
	/**
	 * Maxmimum time (seconds) which can be used for the holding at the fragment hold without any autoshutter acquisitions
	 */
	private final Prop<Double> fhaPreAcquisitionHoldMaximum;
	
	
	/**
	 * Name of this device
	 */
	private final Prop<String> name;
	
	/**
	 * Number of wells which can be used to take readings
	 */
	private final Prop<Integer> wellCount;
	
	/**
	 * Create a new immutable device summary
	 * @param initialTemperature initial temperature in C, which must have been readable before generating this template
	 * @param maximumCoolingRate Maximum cooling rate (C / s), as a positive value.
	 * @param maximumHeatingRate Maximum heating rate (C / s), as a positive value.
	 * @param name Name of this device
	 * @param wellCount Number of wells which can be used to take readings
	 * @param minimumHighCycleTime Minimum times allowed in a high temperature of a cycle step
	 * @param minimumLowCycleTime Minimum times allowed in a low temperature of a cycle step
	 * @param minimumCycleTotalTime Minimum total time allowed in a complete cycle
	 * @param minimumHoldTemperature Minimum temperatures allowed in regular holding steps
	 * @param maximumHoldTemperature Maximum temperatures allowed in regular holding steps
	 * @param minimumHoldTime Minimum times allowed in regular holding steps
	 * @param minimumCyclingHoldTime Minimum times allowed in Cycling holding steps
	 * @param maximumHoldTime Maximum times allowed in regular holding steps
	 * @param minimumMidCycleTime Minimum times allowed in a single mid temperature cycle step. This typically needs to be sufficiently long
	 * 		that the flourescence camera can switch from autoshutter mode to analog mode.
	 * @param fhaMinimumNonAcquisitionHold The minimum time (seconds) a hold step not involving acquisition can be
	 * @param fhaMinimumTotalHold The minimum time (seconds) which can be used for the entire PCR step of the FHA test
	 * @param fhaPreAcquisitionHoldFactor Ratio of the time which is used for holding at the fragment hold without any autoshutter acquisitions (<1)
	 * @param fhaPreAcquisitionHoldMaximum Maximum time (s) used for holding at the fragment hold without any autoshutter acquisitions (regardless of factor)
	 */
	@Using({"initialTemperature", "maximumCoolingRate", "maximumHeatingRate", "name", "wellCount",
		"minimumHighCycleTime", "minimumLowCycleTime", "minimumCycleTotalTime", 
		"minimumHoldTemperature", "maximumHoldTemperature", "minimumHoldTime", "minimumCyclingHoldTime", "maximumHoldTime",
		"minimumMidCycleTime",
		"fhaMinimumNonAcquisitionHold", "fhaMinimumTotalHold", "fhaPreAcquisitionHoldFactor", "fhaPreAcquisitionHoldMaximum"})
	public DeviceSummaryFHA(
			Double initialTemperature,
			Double maximumCoolingRate, 
			Double maximumHeatingRate, 
			String name,
			Integer wellCount,
			Double minimumHighCycleTime,
			Double minimumLowCycleTime,
			Double minimumCycleTotalTime,
			Double minimumHoldTemperature,
			Double maximumHoldTemperature,
			Double minimumHoldTime,
			Double minimumCyclingHoldTime,
			Double maximumHoldTime,
			Double minimumMidCycleTime,
			Double fhaMinimumNonAcquisitionHold,
			Double fhaMinimumTotalHold,
			Double fhaPreAcquisitionHoldFactor,
			Double fhaPreAcquisitionHoldMaximum)
	{
		// Every value is wrapped by create under a name matching the @Using list, so a renamed
		// field must be renamed in both places or the constructor binding breaks.
		this.initialTemperature = create("initialTemperature", initialTemperature);
		
		
		this.maximumCoolingRate = create("maximumCoolingRate", maximumCoolingRate);
		this.maximumHeatingRate = create("maximumHeatingRate", maximumHeatingRate);
		
		this.minimumHighCycleTime  = create("minimumHighCycleTime", minimumHighCycleTime);
		this.minimumLowCycleTime  = create("minimumLowCycleTime", minimumLowCycleTime);		
		this.minimumCycleTotalTime = create("minimumCycleTotalTime", minimumCycleTotalTime);
		
		this.minimumHoldTemperature  = create("minimumHoldTemperature", minimumHoldTemperature);
		this.maximumHoldTemperature  = create("maximumHoldTemperature", maximumHoldTemperature);
		
		this.minimumHoldTime = create("minimumHoldTime", minimumHoldTime);
		this.minimumCyclingHoldTime = create("minimumCyclingHoldTime", minimumCyclingHoldTime);		
		this.maximumHoldTime  = create("maximumHoldTime", maximumHoldTime);
		this.minimumMidCycleTime = create("minimumMidCycleTime", minimumMidCycleTime);

		this.fhaMinimumNonAcquisitionHold = create("fhaMinimumNonAcquisitionHold", fhaMinimumNonAcquisitionHold);

		this.fhaMinimumTotalHold = create("fhaMinimumTotalHold", fhaMinimumTotalHold);
		this.fhaPreAcquisitionHoldFactor = create("fhaPreAcquisitionHoldFactor", fhaPreAcquisitionHoldFactor);
		this.fhaPreAcquisitionHoldMaximum = create("fhaPreAcquisitionHoldMaximum", fhaPreAcquisitionHoldMaximum);
		
		this.name = create("name", name);
		
		this.wellCount = create("wellCount", wellCount);
	}			
	
	/**
	 * @param device device to be used for reading the autoshutter parameters
	 * @param holdTime time-at-fragment-hold for which FHA acquisitions will be applied
	 * @return time in seconds left for acquisitions after the pre-acquisition hold
	 */	
	public static double fhaAcquisitionsSecondsFromHoldTime(DeviceSummary device, Double holdTime)
	{
		// Unboxing holdTime here throws a NullPointerException when null is passed, before the
		// zero check is reached.
		System.out.println("fhaAcquisitionsSecondsFromHoldTime " + holdTime + "s ...");
		
		// Zero and negative hold times give 0 seconds of acquisition, so callers never see a
		// negative result.
		if(holdTime <= 0)
		{
			//Avoid any calculation being done with zero time
			System.out.println("... 0s acquisition");
			return 0;
		}
		
		// The pre-acquisition hold is holdTime scaled by the factor, capped at the device maximum.
		// With holdTime 60, factor 0.25 and maximum 10, the estimate is 15, capped to 10, leaving
		// 50s for acquisitions.
		double holdAtFragmentHoldTimeFactorEstimate = holdTime * device.fhaPreAcquisitionHoldFactor().get();
		double maximumFhaHoldAtFragmentHoldTimeEstimate = device.fhaPreAcquisitionHoldMaximum().get();
		if(holdAtFragmentHoldTimeFactorEstimate > maximumFhaHoldAtFragmentHoldTimeEstimate)
			holdAtFragmentHoldTimeFactorEstimate = maximumFhaHoldAtFragmentHoldTimeEstimate;
		
		double holdAtFragmentHoldWithAcq = holdTime - holdAtFragmentHoldTimeFactorEstimate;
		
		// A factor above 1 would make the pre-hold longer than the whole hold, so the remainder is
		// clamped at zero instead of going negative.
		if(holdAtFragmentHoldWithAcq < 0)
			holdAtFragmentHoldWithAcq = 0;
		
		System.out.println("... " + holdAtFragmentHoldTimeFactorEstimate + "s pre-acq hold, then " + holdAtFragmentHoldWithAcq + "s acquisitions.");
		
		return holdAtFragmentHoldWithAcq;
	}
	
	@Override
	public double fhaAcquisitionsSecondsFromHoldTime(Double holdTime)
	{
		// This delegates to the static form so callers holding only a DeviceSummary get the same
		// arithmetic.
		return fhaAcquisitionsSecondsFromHoldTime(this, holdTime);
	}


	@Override
	public Prop<Double> maximumCoolingRate() {	
		return maximumCoolingRate;
	}


	@Override
	public Prop<Double> maximumHeatingRate() {
		return maximumHeatingRate;
	}


	@Override
	public Prop<Double> minimumHighCycleTime() {
		return minimumHighCycleTime;
	}


	@Override
	public Prop<Double> minimumLowCycleTime() {
		return minimumLowCycleTime;
	}


	@Override
	public Prop<Double> minimumCycleTotalTime() {	
		return minimumCycleTotalTime;
	}


	@Override
	public Prop<Double> minimumHoldTemperature() {
		return minimumHoldTemperature;
	}

	@Override
	public Prop<Double> maximumHoldTemperature() {
		return maximumHoldTemperature;
	}


	@Override
	public Prop<Double> minimumHoldTime() {
		return minimumHoldTime;
	}
	
	@Override
	public Prop<Double> minimumCyclingHoldTime() {
		return minimumCyclingHoldTime;
	}


	@Override
	public Prop<Double> maximumHoldTime() {
		return maximumHoldTime;
	}


	@Override
	public Prop<Double> minimumMidCycleTime() {
		return minimumMidCycleTime;
	}


	@Override
	public Prop<Double> fhaMinimumNonAcquisitionHold() {
		return fhaMinimumNonAcquisitionHold;
	}


	@Override
	public Prop<Double> fhaMinimumTotalHold() {
		return fhaMinimumTotalHold;
	}


	@Override
	public Prop<Double> fhaPreAcquisitionHoldFactor() {
		return fhaPreAcquisitionHoldFactor;
	}


	@Override
	public Prop<Double> fhaPreAcquisitionHoldMaximum() {
		return fhaPreAcquisitionHoldMaximum;
	}


	@Override
	public Prop<String> name() {
		return name;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<Double> initialTemperature()
	{
		return initialTemperature;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<Integer> wellCount()
	{
		return wellCount;
	}	
	
	@Override
	public int hashCode() 
	{
		// A constant hash is consistent with equals whatever the field values, at the cost of
		// every instance sharing one hash bucket.
		return 0;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(o == null) return false;		
		if(o == this) return true;
		
		// Only other DeviceSummaryFHA instances can be equal, and a null value in any compared
		// property throws a NullPointerException instead of returning false.
		if(o instanceof DeviceSummaryFHA)
		{
			DeviceSummaryFHA other = (DeviceSummaryFHA)o;
			
			//minimumMidCycleTime is not compared
			return 
			initialTemperature.get().equals(other.initialTemperature.get())
			&& maximumCoolingRate.get().equals(other.maximumCoolingRate.get())
			&& maximumHeatingRate.get().equals(other.maximumHeatingRate.get())
			&& name.get().equals(other.name.get())
			&& wellCount.get().equals(other.wellCount.get())
			&& minimumHighCycleTime.get().equals(other.minimumHighCycleTime.get())
			&& minimumLowCycleTime.get().equals(other.minimumLowCycleTime.get())
			&& minimumCycleTotalTime.get().equals(other.minimumCycleTotalTime.get())
			&& minimumHoldTemperature.get().equals(other.minimumHoldTemperature.get())
			&& maximumHoldTemperature.get().equals(other.maximumHoldTemperature.get())
			&& minimumHoldTime.get().equals(other.minimumHoldTime.get())
			&& minimumCyclingHoldTime.get().equals(other.minimumCyclingHoldTime.get())
			&& maximumHoldTime.get().equals(other.maximumHoldTime.get())
			&& fhaMinimumNonAcquisitionHold.get().equals(other.fhaMinimumNonAcquisitionHold.get())
			&& fhaMinimumTotalHold.get().equals(other.fhaMinimumTotalHold.get())
			&& fhaPreAcquisitionHoldFactor.get().equals(other.fhaPreAcquisitionHoldFactor.get())
			&& fhaPreAcquisitionHoldMaximum.get().equals(other.fhaPreAcquisitionHoldMaximum.get());
		}
		
		return false;
	}	
	
	@Override
	public String toString()
	{
		// The display text is the device name alone, so it is null when the name is null.
		return name().get();
	}
}
