package com.norratro.communications;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

/**
 * Errors that could occur when initially opening a network connection
 * 
 */
public enum ITISNetworkConnectionError
{
	/** No route to host */
	NO_ROUTE,
	/** No greeting was received on connection to instrument */
	NO_GREETING,
	/** Greeting does not indicate an instrument */
	INCORRECT_GREETING,
	/** Connection initialization code was wrong */
	INCORRECT_CONNECTION_CODE,
	/** Instrument version is newer than client */
	INSTRUMENT_VERSION_TOO_RECENT,
	/** Instrument version is too old to work with client */
	INSTRUMENT_VERSION_TOO_OLD,
	/** Instrument is busy */
	BUSY,
	/** instrument will only report the version of firmware */
	ONLY_INITIAL_DATA_REQUESTED,
	/** Connection refused */
	CONNECTION_REFUSED,
	/** Other error */
	GENERAL_ERROR,
	/** Connection timed out */
	TIMEOUT;
	
	/**
	 * Display names come from EnumNaming resources, and toString returns them. A value with no
	 * loaded name gives null.
	 */
	private static EnumMap<ITISNetworkConnectionError, String> NAMES = EnumNaming.loadNames(
			ITISNetworkConnectionError.class, ITISNetworkConnectionError.values());
	@Override
	public String toString() { return NAMES.get(this); }
}
