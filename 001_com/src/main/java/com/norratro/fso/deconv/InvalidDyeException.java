/*
 * Checked exception thrown by the deconvolutors when dyes, filters, readings or levels have
 * unusable sizes or spectra.
 */
package com.norratro.fso.deconv;

public class InvalidDyeException extends Exception {

	public InvalidDyeException() {
		super();
	}

	public InvalidDyeException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidDyeException(String message) {
		super(message);
	}

	public InvalidDyeException(Throwable cause) {
		super(cause);
	}

}
