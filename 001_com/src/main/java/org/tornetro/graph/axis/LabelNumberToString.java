package org.tornetro.graph.axis;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.tornetro.transformer.NumberToString;

/**
 * Convert a number primarily for use on axes.
 */
public class LabelNumberToString implements NumberToString
{
    
    /** NumberFormat used when numbers should be displayed
     * in scientific notation */
    private final NumberFormat scientific;
    
    /** NumberFormat used when numbers should be displayed
     * in decimal notation */
    private final NumberFormat decimal;
    
    /**
     * Shared instances. transform is synchronized because DecimalFormat is not thread-safe and
     * these static instances are shared.
     */
    private static final LabelNumberToString INSTANCE = new LabelNumberToString();
    
    private static final LabelNumberToString INSTANCE_4DP = new LabelNumberToString(4);

    public static final LabelNumberToString instance()
    {
        return INSTANCE;
    }
    
    public static final LabelNumberToString instance4dp()
    {
    	return INSTANCE_4DP;
    }
    
    private LabelNumberToString()
    {
    	this(2);
    }
    
    private LabelNumberToString(int decimalPlaces)
    {
        // This builds decimalPlaces '#' characters, so 2 gives "##.##" and "##.##E0". A negative
        // count throws from new char[], and zero leaves the pattern ending in the point.
        String hash = new String(new char[decimalPlaces]).replace("\0", "#");
        
        scientific = new DecimalFormat("##." + hash + "E0");
        decimal = new DecimalFormat("##." + hash);
    }

    @Override
    public synchronized String transform(Number from)
    {
        // The magnitude only picks the format. The signed value is what gets formatted.
        double value = Math.abs(from.doubleValue());

        // Magnitudes under 1e-8 print as decimal zero rather than as a tiny scientific value, so
        // 1e-9 gives "0".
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
