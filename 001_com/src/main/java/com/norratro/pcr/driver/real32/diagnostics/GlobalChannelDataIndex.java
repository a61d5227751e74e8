package com.norratro.pcr.driver.real32.diagnostics;

/**
 * Indices of global data for use with diagnostics packets
 */
public enum GlobalChannelDataIndex {
	/**
	 * Index values equal the ordinals, and the globals occupy the first slots of a reading vector,
	 * so order must match the packet.
	 */
	TIME(0),
	SETPOINT(1),
	RAMP_RATE(2),
	LID_LOCKED(3),
	LID_OPEN(4),
	LID_LOADED(5);
	
	private final int index;
	
	private GlobalChannelDataIndex(int index)
	{
		this.index = index;
	}

	public int index() {
		return index;
	}
}
