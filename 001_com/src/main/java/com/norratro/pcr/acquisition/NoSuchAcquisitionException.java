/*
 * Unchecked exception for requested acquisition data that is not present; the constructors only
 * pass the message and cause to RuntimeException.
 */
package com.norratro.pcr.acquisition;

public class NoSuchAcquisitionException extends RuntimeException {
	
	public NoSuchAcquisitionException() {
		super();
	}

	public NoSuchAcquisitionException(String message) {
		super(message);
	}

	public NoSuchAcquisitionException(Throwable cause) {
		super(cause);
	}

	public NoSuchAcquisitionException(String message, Throwable cause) {
		super(message, cause);
	}


}
