/*
 * A checked IOException that ITISCommsChannel throws when its connection is still unfinished once
 * the timeout ends.
 */
package com.norratro.communications;

import java.io.IOException;

public class ITISNetworkTimeoutException extends IOException
{
	public ITISNetworkTimeoutException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public ITISNetworkTimeoutException(String message)
	{
		super(message);
	}
}
