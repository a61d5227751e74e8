/*
 * Progress listener that also accepts a structured DetailedProgress report besides the plain
 * fraction.
 */
package com.norratro.pcr.analysis;

public interface DetailedAnalysisProgressListener extends ListAnalysis.AnalysisProgressListener
{
	
	public void progress(DetailedProgress fullDetails);
	
}
