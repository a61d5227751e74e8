package org.tornetro.util;

/**
 * Thrown by a {@link SourceWithTimeout} when no instance arrives within the timeout
 */
public class NoInstanceAvailableWithinTimeoutException extends NoInstanceAvailableException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message description of the timeout
	 */
	public NoInstanceAvailableWithinTimeoutException(String message)
	{
		// A subclass, so catching NoInstanceAvailableException also catches timeouts. Catch this
		// one first to tell them apart.
		super(message);
	}
}
