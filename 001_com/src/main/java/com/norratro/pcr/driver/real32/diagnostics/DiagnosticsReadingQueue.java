/*
 * Buffers readings in a LinkedBlockingQueue so a producer calling put hands them off to a consumer
 * that blocks in take until one arrives.
 */
package com.norratro.pcr.driver.real32.diagnostics;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import org.tornetro.util.GeneralUtils;
import org.tornetro.util.Target;

/**
 * Queue of diagnostics readings
 */
public class DiagnosticsReadingQueue implements Target<DiagnosticsReading>
{
	/** Logging */
	private static final Logger logger = GeneralUtils
			.logger(DiagnosticsReadingQueue.class);

	/** Queue */
	private final BlockingQueue<DiagnosticsReading> queue = new LinkedBlockingQueue<DiagnosticsReading>();

	/**
	 * Constructor, creates an empty queue
	 */
	public DiagnosticsReadingQueue() {
		
	}

	/**
	 * Put a reading into the queue
	 */
	@Override
	public void put(DiagnosticsReading bean)
	{
		try {
			// No capacity is given, so put does not wait for space. If the thread is interrupted,
			// the reading is dropped and only a warning is logged.
			queue.put(bean);
		} catch (InterruptedException e) {
			logger.warning("Unexpected interruption: " + e);
		}
	}
	
	public BlockingQueue<DiagnosticsReading> queue()
	{
		// Returns the same queue object, so callers can poll with a timeout or drain it directly.
		return queue;
	}
	
	public DiagnosticsReading take()
	{
		try
		{
			// Blocks until a reading is available. Interruption returns null, so callers must
			// handle a null result.
			return queue.take();
		}
		catch (InterruptedException e)
		{
			return null;
		}
	}

}
