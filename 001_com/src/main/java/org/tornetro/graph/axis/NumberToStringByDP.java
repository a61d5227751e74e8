package org.tornetro.graph.axis;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.tornetro.transformer.NumberToString;

/**
 * Convert a number primarily for use on axes.<br>
 * This version allows the number of decimal places
 * displayed to be user-defined.
 */
public class NumberToStringByDP implements NumberToString
{
    
    /** NumberFormat used when numbers should be displayed
     * in scientific notation */
    private NumberFormat scientific;
    
    /** NumberFormat used when numbers should be displayed
     * in decimal notation */
    private NumberFormat decimal;
    
    public NumberToStringByDP(int decimalPlaces)
    {
    	// Clamped to at least one place, so 0 or a negative count still yields "##.#".
    	if (decimalPlaces < 1) decimalPlaces = 1;
    	String hash = "";
    	for (int i=0; i<decimalPlaces; i++)
    		hash = hash + "#";
        
        // For example, 3 places gives "##.###E0" and "##.###".
        scientific = new DecimalFormat("##." + hash + "E0");
        decimal = new DecimalFormat("##." + hash);
    }

    /**
     * Same thresholds as LabelNumberToString: under 1e-8 prints zero, and above 1e5 or below 0.01
     * uses scientific. Synchronized because DecimalFormat is not thread-safe.
     */
    @Override
    public synchronized String transform(Number from)
    {
        double value = Math.abs(from.doubleValue());

        if (value < 0.00000001)
        {
            // Show zero
            return decimal.format(0);
        }
        else if (value > 100000 || value < .01)
        {
            // Use scientific notation for very big or small numbers
            return scientific.format(from.doubleValue());
        }
        else
        {
            return decimal.format(from.doubleValue());
        }
    }
}
