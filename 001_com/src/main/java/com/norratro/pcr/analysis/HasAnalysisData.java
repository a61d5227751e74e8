package com.norratro.pcr.analysis;

/**
 * Interface to be implemented by things that can supply analysis data, to support 
 * cut and paste of data.
 * 
 */
public interface HasAnalysisData
{
	
	/**
	 * Returns the data to put on the clipboard when this object is copied.
	 */
	public AnalysisData getExportableData();
	
}
