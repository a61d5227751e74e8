/*
 * Holds background offset lists per well and phase in nested TreeMaps, filled by addOffsets and
 * read by getOffsets.
 */
package com.norratro.pcr.view.analysis.spectra;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class offsetData
{
	private Map<Integer,Map<Integer,List<Double>>> data;
	
	public offsetData()
	{
		data = new TreeMap<Integer,Map<Integer,List<Double>>>();
	}
	
	public void addOffsets(int well, int phase, List<Double> toadd)
	{
		if (!data.containsKey(well))
			data.put(well, new TreeMap<Integer,List<Double>>());
		
		data.get(well).put(phase, toadd);
	}
	
	/**
	 * Falls back to a new ZeroList when the well or phase is missing.
	 */
	public List<Double> getOffsets(int well, int phase)
	{
		if (!data.containsKey(well))
			return new ZeroList();
		
		if (!data.get(well).containsKey(phase))
			return new ZeroList();
		
		return data.get(well).get(phase);
	}
	
}
