package com.norratro.pcr.driver.real32.diagnostics;

import org.tornetro.util.Target;

/**
 * Reference to most recent diagnostics reading
 */
public class MostRecentDiagnosticsReading implements
		Target<DiagnosticsReading>
{
	/** Latest reading, or null if none */
	private DiagnosticsReading reading;

	/** Lock for reading */
	private final Object readingMonitor = new Object();

	/**
	 * Constructor, nulls the reading
	 */
	public MostRecentDiagnosticsReading() {
		
	}

	/**
	 * Latest reading, or null if none
	 * 
	 * @return the reading
	 */
	public DiagnosticsReading reading() {
		// The lock only guards the reference; the reading itself is shared with every caller.
		synchronized (readingMonitor) {
			return reading;
		}
	}

	/**
	 * Latest reading
	 * 
	 * @param bean the new reading to set
	 */
	@Override
	public void put(DiagnosticsReading bean)
	{
		synchronized(readingMonitor)
		{
			reading = bean;
		}
	}

}
