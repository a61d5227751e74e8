package com.norratro.pcr.driver.nano.clog;

import org.joda.time.DateTime;
import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;

/**
 * Common form of all log records. The type constants are the record type indices used to choose a
 * converter.
 */
public interface Record
extends Bean
{
	/** Record type index for normal message noting start of a run */
	public static final int RUN_START = 0x01;
	/** Record type index for run complete message */
	public static final int RUN_COMPLETE = 0x02;
	/** Record type index for error/fault messages */
	public static final int FAILURE_MSG = 0x5A;
	/**
	 * Record type index for ageing records.
	 */
	public static final int AGEING = 0x5B;
	/**
	 * Record type index for laser alignment records.
	 */
	public static final int LASER_ALIGNMENT = 0x5C;
	/**
	 * Record type index for general human-readable strings - for example, giving a precise description of
	 * an error that reason codes can describe only in very general terms.
	 */
	public static final int STRING_MSG = 0x63;
	
	/**
	 * Time at which the record was written.
	 */
	public Prop<DateTime> time();
	
	/**
	 * Record type index
	 */
	public Prop<Integer> type();
}
