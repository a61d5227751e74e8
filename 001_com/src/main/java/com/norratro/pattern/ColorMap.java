/*
 * Turns numbers into colours by linear blending between colour stops held at fractions from 0 to
 * 1, with fixed colours for values above, below or undefined. chooseColor scales a value into a
 * given range and blends the two nearest stops, while the two paint methods hand the same stops to
 * a LinearGradientPaint.
 */
package com.norratro.pattern;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;

import org.tornetro.properties.change.Immutable;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class ColorMap implements Immutable
{
    /**
     * Keys are fractions kept in ascending order, which the gradient paints need.
     */
    private TreeMap<Double, Color> colors;
    
    private Color NAN = Color.black;
    private Color ABOVE = Color.black;
    private Color BELOW = Color.black;
    
    public LinearGradientPaint makeHorizontalPaint(int length)
    {
	float[] frac = new float[colors.size()];
	Color[] c = new Color[colors.size()];
	
	int ii = 0;
	for(Map.Entry<Double, Color> e : colors.entrySet())
	{
	    frac[ii] = e.getKey().floatValue();
	    c[ii] = e.getValue();
	    ii++;
	}
	
	// Runs left to right across the given length.
	return new LinearGradientPaint(0, 0, length - 1, 0, frac, c);
    }
    
    public LinearGradientPaint makeVerticalPaint(int length)
    {
	float[] frac = new float[colors.size()];
	Color[] c = new Color[colors.size()];
	
	int ii = 0;
	for(Map.Entry<Double, Color> e : colors.entrySet())
	{
	    frac[ii] = e.getKey().floatValue();
	    c[ii] = e.getValue();
	    ii++;
	}
	
	// Runs from y = length - 1 up to 0, so the first stop, the lowest value, is at the bottom.
	return new LinearGradientPaint(0, length - 1, 0, 0, frac, c);
    }
    
    public ColorMap(Color above, Color below, Color... colors)
    {
	this.ABOVE = above;
	this.BELOW = below;
	this.colors = new TreeMap<Double, Color>();
	int ii = 0;
	for (Color color : colors)
	{
	    // Stops are evenly spaced: three colours land at 0, 0.5 and 1.
	    this.colors.put(ii / (colors.length - 1.0), color);
	    ii++;
	}
    }
    
    public ColorMap()
    {
	this.colors = new TreeMap<Double, Color>();
    }
    
    public Color chooseColor(double value, Vec range)
    {
	/* If the range is zero size, just use the midpoint 0.5 colour */
	if (range.x() == range.y()
	    && value >= range.x() && value <= range.y())
	    return chooseColor(0.5, Vecs.xy(0.0, 1.0));
	// Range (10, 30) with value 25 gives 0.75; a NaN value or an empty map gives the NaN colour.
	final double val2 = (value - range.x()) / (range.y() - range.x());
	if (Double.isNaN(val2) || colors.size() <= 0)
	    return NAN;
	else if (val2 < 0.0)
	    return BELOW;
	else if (val2 > 1.0)
	    return ABOVE;
	else
	{
	    NavigableSet<Double> nSet = colors.navigableKeySet();
	    
	    // When val2 is exactly a stop, floor and ceiling both return that stored key, so the
	    // identity test below picks it directly.
	    Double higher = nSet.ceiling(val2);
	    Double lower = nSet.floor(val2);
	    
	    if (lower == null)
		return BELOW;
	    else if (higher == null)
		return ABOVE;
	    else if (lower == higher)
		return colors.get(lower);
	    else
	    {
		// Between stops 0.5 and 1, val2 0.75 gives mult 0.5, so each channel lands halfway;
		// channels are truncated and the result is opaque.
		double mult = (val2 - lower) / (higher - lower);
		Color lC = colors.get(lower);
		Color hC = colors.get(higher);
		return new Color((int) (lC.getRed() + mult
		    * (hC.getRed() - lC.getRed())), (int) (lC.getGreen() + mult
		    * (hC.getGreen() - lC.getGreen())),
		    (int) (lC.getBlue() + mult * (hC.getBlue() - lC.getBlue())));
	    }
	}
    }
}
