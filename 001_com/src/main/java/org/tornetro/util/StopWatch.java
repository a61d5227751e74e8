package org.tornetro.util;

/**
 * Measures the time elapsed since its creation
 */
public class StopWatch
{
	/**
	 * nanoTime is used since it does not jump when the wall clock is changed.
	 */
	private final long start = System.nanoTime();

	/**
	 * @return seconds elapsed since this stop watch was created
	 */
	public double stop()
	{
		// For example 1,500,000,000 ns gives 1.5 seconds.
		return (System.nanoTime() - start) / 1e9;
	}
}
