package com.norratro.communications;

/**
 * Exception thrown when ping procedure detects something wrong
 *
 */
public class ITISCommsPingException extends ITISCommsException
{

	/**
	 * CommsPacketSource's default handler logs this and goes on rather than stopping.
	 */
	public ITISCommsPingException(String message)
	{
		super(message);
	}

}
