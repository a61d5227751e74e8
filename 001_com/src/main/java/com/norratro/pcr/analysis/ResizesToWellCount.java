/*
 * Implemented by objects that adjust themselves to a given number of wells.
 */
package com.norratro.pcr.analysis;

public interface ResizesToWellCount
{

	public void resizeToWellCount(int number);
	
}
