/*
 * Describes one temperature window for a control, and whether a peak is expected inside it, as
 * three editable properties.
 */
package com.norratro.pcr.wells;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;

/**
 * A temperature range for a control, and whether a peak should be present in it
 */
public class TAControlPeak extends BeanDefault
{
	private final Prop<Double> tMin;
	private final Prop<Double> tMax;
	private final Prop<Boolean> shouldHavePeak;
	
	public TAControlPeak()
	{
		// With no arguments, the window runs from 0.0 to 0.0 and no peak is expected.
		this(0.0, 0.0, false);
	}
	
	public TAControlPeak copy()
	{
		// Builds a new peak from the current values, so later edits to either one leave the other
		// unchanged.
		return new TAControlPeak(tMin().get(), tMax().get(), shouldHavePeak.get());
	}
	
	@Using({"tMin", "tMax", "shouldHavePeak"})
	public TAControlPeak(double _tMin, double _tMax, boolean _shouldHavePeak)
	{
		tMin = editable("tMin", _tMin);
		tMax = editable("tMax", _tMax);
		shouldHavePeak = editable("shouldHavePeak", _shouldHavePeak);
	}

	public Prop<Double> tMin()
	{
		return tMin;
	}
	
	public Prop<Double> tMax()
	{
		return tMax;
	}
	
	public Prop<Boolean> shouldHavePeak()
	{
		return shouldHavePeak;
	}

	
}
