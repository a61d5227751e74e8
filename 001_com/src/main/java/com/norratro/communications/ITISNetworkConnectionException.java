package com.norratro.communications;

/**
 * Exception thrown when connection fails
 * 
 */
public class ITISNetworkConnectionException extends Exception
{
	private final ITISNetworkConnectionError error;

	/**
	 * Construct with given error and description
	 * @param error
	 * @param description
	 */
	public ITISNetworkConnectionException(
			ITISNetworkConnectionError error, String description)
	{
		super(description);
		this.error = error;
	}
	
	/**
	 * Construct with given error 
	 * @param error
	 */
	public ITISNetworkConnectionException(
			ITISNetworkConnectionError error)
	{
		// Uses toString(), so the message holds the loaded display name.
		this(error, "Network connection error " + error.toString());
	}
	
	/**
	 * @return error describing exact connection error type
	 */
	public ITISNetworkConnectionError error()
	{
		return error;
	}

}
