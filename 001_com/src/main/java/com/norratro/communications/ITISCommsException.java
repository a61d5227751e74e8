/*
 * A checked IOException for communications failures; PacketDelegator rethrows
 * ITISRuntimeCommsException as this type, so callers must handle it.
 */
package com.norratro.communications;

import java.io.IOException;

/**
 * Exception thrown when communications fails
 *
 */
public class ITISCommsException extends IOException
{

	public ITISCommsException(Throwable cause)
	{
		super(cause);
	}
	
	public ITISCommsException(String message)
	{
		super(message);
	}
	
	public ITISCommsException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
