package com.norratro.pcr.driver.nano.clog;

import java.text.DecimalFormat;

import org.joda.time.DateTime;
import org.tornetro.util.FileUtils;

/**
 * Shared number formats and time conversion for log records.
 */
public class RecordUtils
{
	public static final DecimalFormat temperatureFormat = new DecimalFormat("0.00");
	public static final DecimalFormat timeInSecondsFormat = new DecimalFormat("0.00");
	public static final DecimalFormat voltageFormat = new DecimalFormat("0.0000");
	public static final DecimalFormat currentFormat = new DecimalFormat("0.0000");
	
	/**
	 * Convert the given unsigned number of seconds since 1970-01-01T00:00:00Z
	 * to a {@link DateTime}.
	 * 
	 * @param seconds
	 * @return
	 */
	public static DateTime convertTime(int seconds)
	{
		// The seconds count is treated as unsigned, so -1 becomes 4294967295 seconds and not a
		// time before 1970.
		long seconds_l = FileUtils.unsignedIntAsLong(seconds);
		// Multiplied as a long, so large counts do not overflow.
		long millis = seconds_l * 1000;
		return new DateTime(millis);
	}
}
