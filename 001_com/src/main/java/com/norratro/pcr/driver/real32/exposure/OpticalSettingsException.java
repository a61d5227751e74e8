/*
 * Checked exception for optical settings failures, with an optional cause.
 */
package com.norratro.pcr.driver.real32.exposure;

public class OpticalSettingsException extends Exception {

	public OpticalSettingsException(String message, Throwable cause) {
		super(message, cause);
	}

	public OpticalSettingsException(String message) {
		super(message);
	}
}
