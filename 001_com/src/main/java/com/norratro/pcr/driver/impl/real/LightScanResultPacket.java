/*
 * Parses a light scan result: unmarshal reads one int of instrument ticks and converts it to
 * seconds with Real32Driver.instrumentTimeToSeconds. The private constructor leaves unmarshal as
 * the only way to create one.
 */
package com.norratro.pcr.driver.impl.real;

import java.nio.ByteBuffer;

/**
 * Light scan result packet
 *
 */
public class LightScanResultPacket
	{
	private final double usedExcitationTime;
	
	private LightScanResultPacket(double usedExcitationTime)
		{
		super();
		this.usedExcitationTime = usedExcitationTime;
		}
	
	public double getUsedExcitationTime()
		{
		return usedExcitationTime;
		}
	
	public static LightScanResultPacket unmarshal(ByteBuffer data)
		{
		int ticks = data.getInt();
		
		return new LightScanResultPacket(Real32Driver.instrumentTimeToSeconds(ticks));
		}
	
	}
