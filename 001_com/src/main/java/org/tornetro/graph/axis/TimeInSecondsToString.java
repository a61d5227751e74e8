/*
 * Formats a second count as colon-separated time like "01:02:05" or as words like "1 hour, 1
 * min.", with the form fixed per shared instance by displaySeconds. transform splits the absolute
 * value into whole hours, minutes within the hour and fractional seconds within the minute, and
 * prefixes "-" for negative input.
 */
package org.tornetro.graph.axis;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.tornetro.transformer.NumberToString;

/**
 * Convert a number of seconds to a time String of the
 * form "#:#:#.##".
 */
public class TimeInSecondsToString implements NumberToString
{

    private NumberFormat secondsPlainFormat = new DecimalFormat("#.##");
    /**
     * The zero-padded formats are used only once a larger unit is shown; below one minute,
     * secondsPlainFormat gives bare seconds such as "42.5".
     */
    private NumberFormat secondsFormat = new DecimalFormat("00.##");
    private NumberFormat minutesFormat = new DecimalFormat("00");
    private NumberFormat minutesPlainFormat = new DecimalFormat("##");
    private NumberFormat hoursFormat = new DecimalFormat("00");
    private NumberFormat hoursPlainFormat = new DecimalFormat("##");
	
	private final boolean displaySeconds;
	
    private static final TimeInSecondsToString INSTANCE = new TimeInSecondsToString();
    
    private static final TimeInSecondsToString INSTANCE_SECONDS_OMITTED
    	= new TimeInSecondsToString(false);
    
    public static final TimeInSecondsToString instance()
    {
        return INSTANCE;
    }
    
    public static final TimeInSecondsToString instanceSecondsOmitted()
    {
        return INSTANCE_SECONDS_OMITTED;
    }
    
    private TimeInSecondsToString()
    {
    	this(true);
    }
    
    private TimeInSecondsToString(boolean displaySeconds)
    {
    	this.displaySeconds = displaySeconds;
    }

	/**
	 * Synchronized because the shared DecimalFormat fields are not thread-safe.
	 */
	@Override
	public synchronized String transform(Number num)
	{
		// Work on the magnitude; a negative value gets a leading "-"
        double input = num.doubleValue();
		double value = Math.abs(input);
		
		// Example: 3725.5 gives hours 1, minutes 2 and seconds 5.5, so "01:02:05.5"; 125 gives
		// "02:05".
		double seconds = ((double)(value % 60));
		long wholeSeconds = (long)value;
		long minutes = (wholeSeconds/60) % 60;
		long hours = wholeSeconds/3600;
		
		if (displaySeconds) {
			return 
		    	(input < 0d ? "-" : "")
		        + (hours > 0 ? hoursFormat.format(hours) + ":" : "")
		        + ((minutes > 0 || hours > 0) ? minutesFormat.format(minutes) + ":" : "")
		        + ((minutes > 0 || hours > 0) ? secondsFormat.format(seconds) : secondsPlainFormat.format(seconds));
		} else {
			String hoursBlurb = (hours==1) ? " hour" : " hours";
			String minsBlurb = (minutes==1) ? " min." : " mins.";
			
			// This return comes before the sign is added, so any value under one minute, negative
			// or not, gives "0 mins.".
			if (hours==0 && minutes==0) return "0 mins.";
			
			// A zero part is left out and seconds are truncated: 7200 gives "2 hours", 60 gives "1
			// min.", 3660 gives "1 hour, 1 min.".
			return
			(input < 0d ? "-" : "")
        	+ (hours > 0 ? hoursPlainFormat.format(hours) + hoursBlurb : "")
        	+ ((minutes > 0) ? ((hours > 0) ? ", " : "") + minutesPlainFormat.format(minutes) + minsBlurb : "");
		}
        
	}

}
