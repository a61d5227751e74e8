package com.norratro.communications;

/**
 * Exception thrown when versions of components indicate a connection cannot
 * be made
 *
 */
public class ITISFirmwareVersionException extends ITISNetworkConnectionException
{
	/**
	 * Firmware version the instrument reported, kept so the caller can show or compare it.
	 */
	private final int version;

	/**
	 * The error value tells why the version blocks the connection.
	 */
	public ITISFirmwareVersionException(ITISNetworkConnectionError error,
			String message, int version)
	{
		super(error, message);
		this.version = version;
	}

	/**
	 * @return version of firmware indicated to client
	 */
	public int version()
	{
		return version;
	}

}
