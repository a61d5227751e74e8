/*
 * Builds a payload that overrides LED colour levels, marshalled as three ints in red, green, blue
 * order.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.PayloadAllVersions;

import java.nio.ByteBuffer;

public class LEDOverridePayload extends PayloadAllVersions
	{
	private final int r;
	private final int g;
	private final int b;
	
	public LEDOverridePayload(int r, int g, int b)
		{
		super();
		this.r = convert(r);
		this.g = convert(g);
		this.b = convert(b);
		}
	
	private final static int COL_SHIFT = 6;
	
	/**
	 * A negative input means no override and becomes -1. Other values are clamped to 255 and
	 * shifted left by 6, so 255 becomes 16320 and 1 becomes 64.
	 */
	private final static int convert(int in)
		{
		if(in < 0)
			{
			// No override
			return -1;
			}
		
		if(in > 255)
			{
			in = 255;
			}
		
		return in << COL_SHIFT;
		}
	
	@Override
	public void marshal(ByteBuffer buf)
		{
		buf.putInt(r);
		buf.putInt(g);
		buf.putInt(b);
		}
	
	@Override
	public int type()
		{
		return 0x40000;
		}
	
	
	}
