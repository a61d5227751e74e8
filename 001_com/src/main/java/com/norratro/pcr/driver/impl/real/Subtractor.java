/*
 * Splits a spectrum into halves and returns the first half minus the second, element by element.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.pcr.acquisition.fso.PerWellSpectralConverter;

class Subtractor implements PerWellSpectralConverter
{
	@Override
	public double[] convert(int ix, double[] fullSpectrum)
	{
		// With an odd length the last element is dropped. For example, length 5 gives halves of 2,
		// and index 4 is ignored.
		double[] a = new double[fullSpectrum.length/2];
		double[] b = new double[fullSpectrum.length/2];
		
		System.arraycopy(fullSpectrum, 0, b, 0, b.length);
		System.arraycopy(fullSpectrum, b.length, a, 0, a.length);
		
		double[] result = new double[fullSpectrum.length/2];
		
		for (int ii=0; ii<result.length; ii++)
		{
			// For example, [5,7,9,1,2,3] gives b=[5,7,9] and a=[1,2,3], so the result is [4,5,6].
			result[ii] = b[ii] - a[ii];
		}
		
System.out.println("Input size " + fullSpectrum.length + " output size " + result.length);
		return result;
	}
}
