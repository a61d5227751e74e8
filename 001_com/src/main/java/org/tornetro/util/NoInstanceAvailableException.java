package org.tornetro.util;

/**
 * Thrown by a {@link Source} that has no instance to give, e.g. because the
 * user cancelled. Unchecked, so sources may throw it from methods that do not declare it.
 */
public class NoInstanceAvailableException extends RuntimeException
{
	/**
	 * Callers that treat cancelling as normal must catch this themselves, since the compiler does
	 * not force them to.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create without a message
	 */
	public NoInstanceAvailableException()
	{
		super();
	}

	/**
	 * @param message why no instance is available
	 */
	public NoInstanceAvailableException(String message)
	{
		super(message);
	}

	/**
	 * @param message why no instance is available
	 * @param cause underlying cause
	 */
	public NoInstanceAvailableException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
