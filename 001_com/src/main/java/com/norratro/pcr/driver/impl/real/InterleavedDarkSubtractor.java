/*
 * Declares a per-well spectral converter whose convert always throws
 * UnsupportedOperationException, so any caller must handle that. The private helpers treat an
 * array as two equal halves and subtract the second half from the first, optionally minus a fixed
 * offset.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.pcr.acquisition.fso.PerWellSpectralConverter;

import java.util.Map;
import java.util.TreeMap;

/**
 * Dark subtractor for interleaved wells
 *
 */
class InterleavedDarkSubtractor implements PerWellSpectralConverter
	{
	private Map<Integer,Double> subtractByRegionIndex = new TreeMap<Integer,Double>();
	
	/**
	 * The halves use integer division, so an odd length drops the last value. For length 5, a is
	 * data[0..1], b is data[2..3], and data[4] is ignored.
	 */
	private double[] subtract(double[] data)
		{
		double[] b = new double[data.length / 2];
		double[] a = new double[data.length / 2];
		
		System.arraycopy(data, 0, a, 0, a.length);
		System.arraycopy(data, a.length, b, 0, b.length);
		
		double[] sub = new double[data.length / 2];
		
		for(int i = 0; i < sub.length; i++)
			{
			sub[i] = a[i] - b[i];
			}
		
		return sub;
		}
	
	private double[] subtract(double[] data, double offset)
		{
		double[] b = new double[data.length / 2];
		double[] a = new double[data.length / 2];
		
		System.arraycopy(data, 0, a, 0, a.length);
		System.arraycopy(data, a.length, b, 0, b.length);
		
		double[] sub = new double[data.length / 2];
		
		for(int i = 0; i < sub.length; i++)
			{
			sub[i] = a[i] - b[i] - offset;
			}
		
		return sub;
		}
	
	/**
	 * An empty array gives 0/0, which is NaN.
	 */
	private double mean(double[] data)
		{
		double sum = 0;
		for(double d : data)
			{
			sum += d;
			}
		return sum / data.length;
		}
	
	@Override
	public double[] convert(int regionIndex, double[] in)
		{
		throw new UnsupportedOperationException("InterleavedDarkSubtractor needs StageState info");
		}
	}
