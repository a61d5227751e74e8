/*
 * Formats a second count as compact text like "1h2m5s" or as words like "2 hours, 1 min.",
 * choosing the form by displaySeconds. Both constructors are private, so only the two shared
 * instances exist. transform splits the absolute value into whole hours, minutes within the hour
 * and seconds within the minute, joins the parts, and prefixes "-" for negative input.
 */
package org.tornetro.graph.axis;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.tornetro.transformer.NumberToString;

/**
 * Convert a number of seconds to a time String of the
 * form "#h##m##.##s".
 */
public class TimeInSecondsToHMString implements NumberToString
{

    private NumberFormat secondsPlainFormat = new DecimalFormat("#.##");
    private NumberFormat secondsFormat = new DecimalFormat("0");
    private NumberFormat minutesFormat = new DecimalFormat("0");
    private NumberFormat minutesPlainFormat = new DecimalFormat("##");
    private NumberFormat hoursFormat = new DecimalFormat("0");
	
	private final boolean displaySeconds;
	
    private static final TimeInSecondsToHMString INSTANCE = new TimeInSecondsToHMString();
    
    private static final TimeInSecondsToHMString INSTANCE_SECONDS_OMITTED
    	= new TimeInSecondsToHMString(false);
    
    public static final TimeInSecondsToHMString instance()
    {
        return INSTANCE;
    }
    
    public static final TimeInSecondsToHMString instanceSecondsOmitted()
    {
        return INSTANCE_SECONDS_OMITTED;
    }
    
    private TimeInSecondsToHMString()
    {
    	this(true);
    }
    
    private TimeInSecondsToHMString(boolean displaySeconds)
    {
    	this.displaySeconds = displaySeconds;
    }

	/**
	 * Synchronized because DecimalFormat is not thread-safe and each instance is shared through
	 * its static accessor.
	 */
	@Override
	public synchronized String transform(Number num)
	{
		// Work on the magnitude; a negative value gets a leading "-"
        double input = num.doubleValue();
		double value = Math.abs(input);
		
		// Example: 3725 gives seconds 5, minutes 2 and hours 1, so "1h2m5s"; 42.5 has no hours or
		// minutes and keeps its fraction as "42.5s".
		double seconds = ((double)(value % 60));
		long wholeSeconds = (long)value;
		long minutes = (wholeSeconds/60) % 60;
		long hours = wholeSeconds/3600;
		
		if (displaySeconds) {
			return 
		    	(input < 0d ? "-" : "")
		        + (hours > 0 ? hoursFormat.format(hours) + "h" : "")
		        + ((minutes > 0 || hours > 0) ? minutesFormat.format(minutes) + "m" : "")
		        + ((minutes > 0 || hours > 0) ? secondsFormat.format(seconds) : secondsPlainFormat.format(seconds))
		        + "s";
		} else {
			// In this form seconds are truncated away, not rounded: 7260 gives "2 hours, 1 min.".
			String hoursBlurb = (hours>1) ? " hours, " : " hour, ";
			String minsBlurb = (minutes>1) ? " mins." : " min.";
			return
			(input < 0d ? "-" : "")
        	+ (hours > 0 ? hoursFormat.format(hours) + hoursBlurb : "")
        	+ ((hours > 0) ? minutesFormat.format(minutes) : minutesPlainFormat.format(minutes))
        	+ minsBlurb;
		}
        
	}

}
