/*
 * Checked exception for a failed FSO dye calibration. FSODyeCalAnalysisAuto.analyse catches it and
 * records its message as an ERROR problem.
 */
package com.norratro.pcr.analysis.fsodyecal.impl;

/**
 * Exception thrown when FSO dye calibration fails
 * 
 */
public class FSODyeCalExceptionAuto extends Exception {

	public FSODyeCalExceptionAuto() {
		super();
	}

	public FSODyeCalExceptionAuto(String message, Throwable cause) {
		super(message, cause);
	}

	public FSODyeCalExceptionAuto(String message) {
		super(message);
	}

	public FSODyeCalExceptionAuto(Throwable cause) {
		super(cause);
	}

}
