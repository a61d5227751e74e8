package com.norratro.pcr.driver.real32.diagnostics;

/**
 * Indices of data within a switch mode channel for use with diagnostics packets
 */
public enum SwitchModeChannelDataIndex{
	/**
	 * Order matches the per channel field order in the packet and the factor table in
	 * DiagnosticsReading.
	 */
	V_ACTUAL(0),
	I_ACTUAL(1),
	PWM_LEVEL(2),
	CHANNEL_STATUS(3),
	I_DEMAND(4),
	V_FILTERED(5),
	I_FILTERED(6),
	T_ACTUAL(7),
	T_FILTERED(8),
	T_ERROR(9),
	T_INTEGRAL(10),
	A_ACTUAL(11),
	A_FILTERED(12),
	/**
	 * Must stay last so the 13 packet fields keep their positions ahead of it.
	 */
	P_ACTUAL(13) // Derived quantity, not actually sent by device
	;
	
	private final int index;
	
	private SwitchModeChannelDataIndex(int index)
	{
		this.index = index;
	}
	
	public int index()
	{
		return index;
	}
}
