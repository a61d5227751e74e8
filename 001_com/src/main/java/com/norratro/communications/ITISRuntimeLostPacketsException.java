/*
 * An unchecked lost-packets failure; PacketDelegator catches it before its parent type and
 * rethrows it as ITISLostPacketsException.
 */
package com.norratro.communications;

public class ITISRuntimeLostPacketsException extends ITISRuntimeCommsException
{

	public ITISRuntimeLostPacketsException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ITISRuntimeLostPacketsException(String message)
	{
		super(message);
	}

}
