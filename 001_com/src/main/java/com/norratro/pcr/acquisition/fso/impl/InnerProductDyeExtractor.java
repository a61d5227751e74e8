package com.norratro.pcr.acquisition.fso.impl;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.List;

/**
 * Extract dye levels in a manner maximizing the inner product.  To 
 * do this we solve for c(k) in a set of linear equations
 * <pre>
 * s(j)=Sum_k(c(k)*d(j,k))
 * </pre>
 * in the minimum norm sense, with this constraint
 * <pre>
 * d(j,k)*d(j,k)=1
 * (no sum on j)
 * </pre>
 * and this constraint
 * <pre>
 * d(j,k)*d(l,k)=0
 * (no sum on k, j!=l)
 * </pre>
 * where the variables are as follows:
 * <pre>
 * c(k) : amount of dye k
 * s(j) : channel j reading signal strength
 * d(j,k) : channel j response per unit dye k
 * </pre>
 * For extraction we then do
 * <pre>
 * c(k)=Sum_j(p(k,j)*s(j))
 * </pre>
 * with
 * <pre>
 * p(k,j)=d(j,k)
 * </pre>
 * 
 * <p>We impose the additional constraint in the minimum norm problem.</p>
 * <p>It turns out that this sort of maximizes the ratio 
 * between desired dye signal and unwanted confusion terms from other 
 * dyes.  At least, it does that when <code>[d(j,k)]</code> is a unitary 
 * matrix.</p> 
  *
 */
public class InnerProductDyeExtractor implements IndexedDyeExtractor
{

	/**
	 * This counter is never changed in the code shown here.
	 */
	static int nInstances = 0;
	
	/**
	 * Count of channels
	 */
	int channelCount;

	/**
	 * Count of dyes
	 */
	int dyeCount;

	/**
	 * Extraction function - converts signals to concentrations
	 * (column packed copy of [p{k,j}]
	 */
	private final double[] function;

	/**
	 * Emission spectra of dyes
	 * (d(j,k)] : j is channel index, k is dye index
	 */
	private final List<double[]> dyeSpectra;

	/**
	 * @param dyeSpectra definitions of fluorescent dyes.
	 * @throws DyeExtractionException
	 */
	public InnerProductDyeExtractor(List<double[]> dyeSpectra)
			throws DyeExtractionException
	{
		// Validate the dye spectra
		this.channelCount = validateSpectra(dyeSpectra);

		this.dyeCount = dyeSpectra.size();

		// Number of constraint equations.
		int n = dyeCount;
		// n = dyeCount + dyeCount*(dyeCount-1)/2: one norm row for each dye and one cross-talk row
		// for each pair; for 3 dyes that is 3 + 3 = 6.
		for (int k = 0; k < dyeCount; k++)
		{	
			// Confusion between dyes
			for (int l = k + 1; l < dyeCount; l++)
			{
				n++;
			}
		}

		// [d(j,k)] : j is channel index, k is dye index
		// Go through the various inequality constraints (equality for us since
		// we assume exact solution is possible) and write into array.  Each
		// row of
		// the matrix corresponds to a different constraint equation.
		Matrix d = new Matrix(n, channelCount);
		// Response of channel to this dye
		Matrix s = new Matrix(n, 1);

		int r = 0;
		for (int k = 0; k < dyeCount; k++)
		{
			double[] kSpectrum = dyeSpectra.get(k);
			for (int j = 0; j < channelCount; j++)
			{
				// Norm row: the squared spectrum of dye k, with a target of 1.
				d.set(r, j, kSpectrum[j] * kSpectrum[j]);
			}
			s.set(r, 0, 1);
			r++;
		}
		
		// Now the confusion terms; cross talk between different dyes should be zero.
		for (int k = 0; k < dyeCount; k++)
		{
			double[] kSpectrum = dyeSpectra.get(k);
			for (int l = k + 1; l < dyeCount; l++)
			{
				double[] lSpectrum = dyeSpectra.get(l);
				for (int j = 0; j < channelCount; j++)
				{
					// Cross-talk row: the elementwise product of dyes k and l, with a target of 0.
					d.set(r, j, kSpectrum[j] * lSpectrum[j]);
				}
				s.set(r, 0, 0);
				r++;
			}
		}

		Matrix fit;
		if (n <= channelCount)
		{
			// We need inv(d*transpose(d))
			Matrix dBar = d.times(d.transpose()).inverse();
			// Now p = transpose(d)*inv(d*transpose(d))
			Matrix p = d.transpose().times(dBar);
			// Let's do the fit
			// c(k)=Sum_j[ p(k,j)*s(j) ]
			fit = p.times(s);
		}
		else
		{
			// More constraint rows than channels: least squares fit instead
			fit = d.solve(s);
		}
		// functionMatrix is column packed copy
		function = fit.getColumnPackedCopy();

		// Remember the emission spectra
		this.dyeSpectra = new ArrayList<double[]>(dyeSpectra.size());
		for (double[] spectrum : dyeSpectra)
		{
			double[] dSpec = new double[channelCount];
			// A copy of the first channelCount values of each spectrum, so later changes to the
			// caller's arrays do not affect extraction.
			System.arraycopy(spectrum, 0, dSpec, 0, channelCount);
			this.dyeSpectra.add(dSpec);
		}

	}

	/**
	 * Deconvolute a spectrum to get a dye level
	 * 
	 * @param channels the <b>actual or observed </b> values to deconvolute in all channels
	 * @return <code>result</code> with length set to dye count where <code>result[i]</code> is the detected dye level for dye <code>i</code>
	 * @throws DyeExtractionException 
	 */
	private double[] deconvolute(double[] channels) throws DyeExtractionException
	{
		// Readings must have exactly the channel count of the dye spectra.
		if (channels.length != channelCount)
		{
			throw new DyeExtractionException("Expected channel count of " + channelCount
					+ " but received reading with " + channels.length + " channels.");
		}

		double[] result = new double[dyeSpectra.size()];

		// Loop through the dyes
		int iDye = 0;
		for (double[] s : dyeSpectra)
		{
			for (int j = 0; j < s.length; j++)
			{
				// Dye i's level is the sum over channels of spectrum times weight times reading.
				result[iDye] += s[j] * function[j] * channels[j];
			}
			iDye++;
		}
		return result;
	}


	/**
	 * Extract a dye value
	 *
	 * @see com.norratro.pcr.acquisition.fso.impl.IndexedDyeExtractor#extract(int, double[])
	 */
	@Override
	public double extract(int index, double[] values) throws DyeExtractionException {
		// Out-of-range dye indices raise IndexOutOfBoundsException, not DyeExtractionException.
		if (index < 0 || index >= dyeCount) {
			throw new IndexOutOfBoundsException("Dye index " + index + " out of bounds.");
		}
		
		double[] result = deconvolute(values);
		return result[index];
	}
	
	@Override
	public int getChannelCount() {
		return channelCount;
	}
	
	@Override
	public int getDyeCount() {
		return dyeCount;
	}
	
	/**
	 * Validate the dye spectra, throwing exception as appropriate
	 * @param dyeSpectra
	 * @return channel count
	 */
	private int validateSpectra(List<double[]> dyeSpectra)
	{
		if (dyeSpectra.size() < 1)
		{
			throw new IllegalArgumentException("Must specify at least one dye spectrum");
		}
		int channelCount = dyeSpectra.get(0).length;
		if (channelCount < 1)
		{
			throw new IllegalArgumentException(
					"Dye spectra must have at least one channel");
		}
		for (int i = 1; i < dyeSpectra.size(); i++)
		{
			int iCount = dyeSpectra.get(i).length;
			if (iCount != channelCount)
			{
				throw new IllegalArgumentException(
						"All dye spectra must have same channel count. First spectrum has channel count "
								+ channelCount + " but spectrum " + i
								+ " has channel count " + iCount);
			}
		}

		// More dyes than channels is rejected before the matrix is built.
		if (dyeSpectra.size() > channelCount)
		{
			throw new IllegalArgumentException(
					"Cannot accept more dyes than channels - received "
							+ dyeSpectra.size() + " dyes and only " + channelCount
							+ " channels");
		}
		
		return channelCount;
	}
}
