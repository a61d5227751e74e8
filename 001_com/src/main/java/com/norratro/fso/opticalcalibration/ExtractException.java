package com.norratro.fso.opticalcalibration;

/**
 * Exception while extracting data.
 */
public class ExtractException extends Exception {

	/**
	 * Carries only a message describing the failure.
	 */
	public ExtractException(String msg) {
		super(msg);
	}	
}
