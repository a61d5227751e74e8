/*
 * Smooths a series of acquisitions, indexed by acquisition and then by well, into one acquisition
 * per well. Each wavelength channel is filtered separately with a Savitzky-Golay left-edge filter.
 * Every acquisition is assumed to have the well count and channel count of the first one, and an
 * empty list throws.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.maths.curve.SavitskyGolayLeftEdgeFilter;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisition;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.vector.Vecs;

public class DarkModuloRegression
{
	
	public static List<FSOAcquisition> regressionFilter(List<List<FSOAcquisition>> acquisitions)
	{
		
		int nAcq = acquisitions.size();
		int nWell = acquisitions.get(0).size();
		int nWavelength = acquisitions.get(0).get(0).getChannels().length;
		
		SavitskyGolayLeftEdgeFilter sf = new SavitskyGolayLeftEdgeFilter(nAcq, 1, 1);
		
		List<FSOAcquisition> rv = new ArrayList<FSOAcquisition>(nWell);
		List inputs = new ArrayList(nAcq);
		
		for (int well = 0; well < nWell; ++well)
		{
			double[] channels = new double[nWavelength];
			for (int w = 0; w < nWavelength; ++w)
			{
				
				double x = 0D;
				inputs.clear();
				// Walks from the newest acquisition back, so x = 0 is the latest point. With three
				// acquisitions, acquisition 2 gets x = 0, 1 gets x = 1 and 0 gets x = 2.
				for (int acq = nAcq-1; acq >= 0; --acq)
				{
					// x increments but time index decreases
					inputs.add(Vecs.xy(x++, acquisitions.get(acq).get(well).getChannels()[w]));
					
				}
				
				channels[w] = sf.filter(inputs, 0);
			}
			
			// The result keeps the last acquisition's other data and replaces only its channels.
			rv.add(acquisitions.get(acquisitions.size()-1).get(well).withChannels(channels));
		}
		
		return rv;
	}
}
