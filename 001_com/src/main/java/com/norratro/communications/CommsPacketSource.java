package com.norratro.communications;

import java.util.Queue;
import java.util.logging.Logger;

import org.tornetro.util.GeneralUtils;
import org.tornetro.util.NoInstanceAvailableWithinTimeoutException;
import org.tornetro.util.SourceWithTimeout;

/**
 * Packet source which pulls packets from communications (if any available
 * at the time).
 * 
 * <p>When taken from, the returned source can block
 * on a synchronization monitor, waiting for a packet to arrive.  If the
 * communications reports an exception, it is passed to the exception
 * handler, which may throw an exception from this packet source.
 * 
 *
 */
public class CommsPacketSource implements SourceWithTimeout<Packet>
{
	private static final Logger logger = GeneralUtils.logger(CommsPacketSource.class);
	
	private final Queue<Packet> queue;
	private final Queue<Exception> exceptions;
	private final Object monitor;
	private final ITISNetworkComms comms;
	private final CommsExceptionHandler exceptionHandler;
	
	/**
	 * Create a source for the given communications
	 * @param comms
	 */
	public CommsPacketSource(ITISNetworkComms comms)
	{
		// The default handler treats ping failures as warnings only, and any other exception stops
		// the source.
		this(comms, new CommsExceptionHandler()
		{
			@Override
			public void handleException(Exception e) throws ITISRuntimeCommsException
			{
				if (e instanceof ITISCommsPingException)
				{
					// Just a ping failure warning, log it and continue
					logger.warning(e.getMessage());
				} else
				{
					throw new ITISRuntimeCommsException(e);
				}
				
			}
		});		
	}
	
	/**
	 * Create a source for the given communications, and exception handler
	 * @param comms
	 */
	public CommsPacketSource(ITISNetworkComms comms, CommsExceptionHandler exceptionHandler)
	{
		// The queues and monitor are shared with comms, which fills them and notifies the monitor.
		this.queue = comms.readQueue();
		this.exceptions = comms.exceptions();
		this.monitor = comms.receiveMonitor();
		this.comms = comms;
		this.exceptionHandler = exceptionHandler;
	}

	@Override
	public Packet get()
	{
		return get(0);
	}
	
	/**
	 * Get a packet, waiting on a synchronization monitor if none are available
	 * @param timeoutMillis time to wait before timing out, in milliseconds, or 0 to wait indefinitely
	 * @throws ITISRuntimeCommsException if the communications encounters an error or is not running
	 */
	@Override
	public Packet get(long timeoutMillis) throws ITISRuntimeCommsException
	{
		long until = System.currentTimeMillis() + timeoutMillis;
		// A timeout of 0 means wait with no deadline.
		if (timeoutMillis == 0) until = Long.MAX_VALUE;
		// The loop stops as soon as a packet or exception arrives, the comms stop, or the deadline
		// passes.
		while (comms.running() && queue.isEmpty() && exceptions.isEmpty() && 
				System.currentTimeMillis() < until)
		{
			synchronized (monitor)
			{
				try
				{
					// Each wait is clamped to between 1 and 100 ms. wait(0) would block with no
					// limit, and the short cap rechecks running() even if no notify comes.
					long waitFor = until - System.currentTimeMillis();
					if (waitFor < 1) waitFor = 1;
					if (waitFor > 100) waitFor = 100;
					monitor.wait(waitFor);
				} catch (InterruptedException e)
				{
					throw new ITISRuntimeCommsException(e);
				}
			}
		}
		
		// Packets are taken before exceptions, so queued data is delivered before a reported
		// error.
		Packet p = queue.poll();
		if (p != null)
		{
			return p;
		} else
		{
			Exception e = exceptions.poll();
			if (e != null)
			{
				exceptionHandler.handleException(e);
				// After a handled exception the whole timeout starts again, so the total wait can
				// be longer than timeoutMillis.
				return get(timeoutMillis);
			} else
			{	
				// An empty queue while comms are still running can only mean the deadline passed.
				if (!comms.running())
				{
					throw new ITISRuntimeCommsException("Comms are not running");
				} else
				{
					throw new NoInstanceAvailableWithinTimeoutException("Timed out waiting for a packet.");
				}
			}
		}
	}

}
