package com.norratro.communications;

/** Header section of network packet */
public class Header
{
	/**
	 * Plain value holder. No range checks are done on any field.
	 */
	private final int time, length, type, version;

	/**
	 * Construct header with given parameters
	 * @param time
	 * @param length
	 * @param type
	 * @param version
	 */
	public Header(int time, int length, int type, int version)
	{
		this.time = time;
		this.length = length;
		this.type = type;
		this.version = version;
	}
	
	/** @return packet time */
	public int time()
	{
		return time;
	}

	/** @return packet length */
	public int length()
	{
		return length;
	}

	/** @return packet type */
	public int type()
	{
		return type;
	}

	/** @return packet version */
	public int version()
	{
		return version;
	}
}
