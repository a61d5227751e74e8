/*
 * Unchecked subtype of NoSuchAcquisitionException, so code that catches that exception also
 * catches this one; the constructors only forward the message and cause.
 */
package com.norratro.pcr.acquisition.fso;

import com.norratro.pcr.acquisition.NoSuchAcquisitionException;

public class NoSuchDyeCalibrationException extends NoSuchAcquisitionException {

	public NoSuchDyeCalibrationException() {
		super();
	}

	public NoSuchDyeCalibrationException(String message) {
		super(message);
	}

	public NoSuchDyeCalibrationException(Throwable cause) {
		super(cause);
	}

	public NoSuchDyeCalibrationException(String message, Throwable cause) {
		super(message, cause);
	}

}
