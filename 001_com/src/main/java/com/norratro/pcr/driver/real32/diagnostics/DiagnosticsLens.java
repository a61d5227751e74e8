package com.norratro.pcr.driver.real32.diagnostics;

/**
 * Function to extract diagnostic info from a reading
 */
public interface DiagnosticsLens
{
	/**
	 * Value of this lens in a particular reading
	 * 
	 * @param reading
	 * @return the value seen in the reading
	 */
	public double value(DiagnosticsReading reading);
}
