package com.norratro.pcr.driver.real32.diagnostics;

/**
 * Indices of different channels for use with diagnostics packets
 */
public enum ChannelIndex{
	/**
	 * Index values equal the ordinals and set the channel block order in DiagnosticsReading, so
	 * reordering shifts every switch mode offset.
	 */
	PELTIER_A(0),
	PELTIER_B(1),
	LID_HEATER(2),
	HEATSINK(3),
	CAPS(4),	
	PSU(5);

	private final int index;

	private ChannelIndex(int index) {
		this.index = index;
	}
	
	public int index()
	{
		return index;
	}
}
