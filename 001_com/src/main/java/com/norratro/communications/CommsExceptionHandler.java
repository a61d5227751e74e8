package com.norratro.communications;

/**
 * Interface for specifying how to handle an exception thrown by a packet source
 *
 */
public interface CommsExceptionHandler
{
	/**
	 * May log and return to skip the exception, or throw to stop the reader.
	 */
	public void handleException(Exception e) throws ITISRuntimeCommsException;
}
