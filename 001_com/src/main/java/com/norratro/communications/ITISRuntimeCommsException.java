package com.norratro.communications;

/**
 * Version of ITISCommsException which is a runtime exception, for when
 * communications exceptions are thrown during reads and the like from a
 * {@link org.tornetro.util.Source}.
 * 
 *
 */
public class ITISRuntimeCommsException extends RuntimeException
{

	/**
	 * Unchecked, so Source.get can throw it. PacketDelegator turns it back into
	 * ITISCommsException.
	 */
	public ITISRuntimeCommsException(Throwable cause)
	{
		super(cause);
	}
	
	public ITISRuntimeCommsException(String message)
	{
		super(message);
	}
	
	public ITISRuntimeCommsException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
