package com.norratro.communications;

/**
 * Exception which indicates packets have been lost
 *
 */
public class ITISLostPacketsException extends ITISCommsException
{

	/**
	 * PacketDelegator builds this from ITISRuntimeLostPacketsException and keeps its message.
	 */
	public ITISLostPacketsException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ITISLostPacketsException(String message)
	{
		super(message);
	}
}
