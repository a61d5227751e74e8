/*
 * Unchecked exception for failed dye extraction, such as a reading with the wrong channel count or
 * a target dye outside the extractor's set.
 */
package com.norratro.pcr.acquisition.fso.impl;

/**
 * Exception thrown on error during dye extraction
 * 
 *
 */
public class DyeExtractionException extends RuntimeException {

	public DyeExtractionException() {
	}

	public DyeExtractionException(String message, Throwable cause) {
		super(message, cause);
	}

	public DyeExtractionException(String message) {
		super(message);
	}

	public DyeExtractionException(Throwable cause) {
		super(cause);
	}

}
