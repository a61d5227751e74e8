package com.norratro.pcr.device;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

/**
 * Various states that a device may be in.
 * In a particular situation, only some
 * of these states make sense.
 *
 */
public enum DeviceStatus
{
	/** Device is initialised, ready to run */
	READY,
	
	/**
	 * Device is available, not currently being used
	 * but not null state (ie should initialise device
	 * before running anything)
	 */
	AVAILABLE,
	
	/** Device is busy , cannot be used */
	BUSY,
	
	/** Device has errored, must reset before can use */
	ERRORED,
	
	/** Device not connected (or not switched on) */
	NOT_CONNECTED,
	
	/** Device is in unknown state */
	UNKNOWN,
	
	/**
	 * Device's firmware needs to be updated before
	 * it can be used
	 */
	FIRMWARE_UPDATE_REQUIRED,
	
	/**
	 * Software needed by device must be updated before
	 * device can be used
	 */
	SOFTWARE_UPDATE_REQUIRED;
	
		
		
	/** Names for each type */
	private static EnumMap<DeviceStatus, String> NAMES = EnumNaming.loadNames(DeviceStatus.class, DeviceStatus.values());
	
	/** Name for the enum constant */
	@Override
	public String toString()
	{
		// The display name comes from the map loaded by EnumNaming when the class initialises, not
		// from the constant's identifier; a constant with no loaded name gives null here.
		return NAMES.get(this);
	}
}
