package com.norratro.pcr.device;

/**
 * Defines the result of updating a run settings.
 * 
 * This version contains how much cycle acquisition
 * times have been changed by.
 *
 */
public class DeviceRunSettingsUpdateResults 
{

	/**
	 * Cycle acquisition time adjustment, in seconds, if any
	 */
	private final double cyclingAcquisitionTimeDelta;
	
	/**
	 * Creates an update results for a run settings
	 * @param totalAcquisitionTimeDelta in seconds
	 */
	public DeviceRunSettingsUpdateResults(double totalAcquisitionTimeDelta)
	{
		// The constructor parameter holds the total delta but is stored as the cycling delta, so
		// the two names refer to one value in seconds.
		this.cyclingAcquisitionTimeDelta = totalAcquisitionTimeDelta;
	}
	
	/**
	 * Returns the change made to the total acquisition time for the protocol's
	 * cycle part (in seconds)
	 * @return the change in seconds
	 */
	public double getCyclingAcquisitionTimeDelta()
	{
		// The value may be zero or negative; it is returned exactly as it was passed in.
		return this.cyclingAcquisitionTimeDelta;
	}
}
