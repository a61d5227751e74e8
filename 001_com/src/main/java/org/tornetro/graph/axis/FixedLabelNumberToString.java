/*
 * Formats axis labels through one shared DecimalFormat with pattern "0.####". For example,
 * 1234.56789 becomes "1234.5679", and 2.0 becomes "2".
 */
package org.tornetro.graph.axis;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.tornetro.transformer.NumberToString;

/**
 * Axis labels in fixed-point notation (never scientific), with up to 4
 * decimal places.
 */
public class FixedLabelNumberToString implements NumberToString
{

	private static final FixedLabelNumberToString INSTANCE = new FixedLabelNumberToString();

	private final NumberFormat format = new DecimalFormat("0.####");

	public static final FixedLabelNumberToString instance()
	{
		return INSTANCE;
	}

	private FixedLabelNumberToString()
	{
	}

	/**
	 * The single instance shares one DecimalFormat, which is not thread-safe, so calls are
	 * serialised.
	 */
	@Override
	public synchronized String transform(Number num)
	{
		return format.format(num.doubleValue());
	}

}
