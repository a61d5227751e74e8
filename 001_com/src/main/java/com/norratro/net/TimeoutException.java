package com.norratro.net;

import java.io.IOException;

/**
 * Thrown to indicate that a timeout has occurred.
 * 
 */
public class TimeoutException extends IOException
{
    /**
     * Being an IOException, this can be thrown wherever the channel methods declare IOException.
     */
    public TimeoutException(String message)
    {
	super(message);
    }
    
    public TimeoutException(String message, Throwable cause)
    {
	super(message, cause);
    }
}
