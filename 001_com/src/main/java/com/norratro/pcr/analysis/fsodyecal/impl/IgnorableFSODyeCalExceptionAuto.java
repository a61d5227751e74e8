/*
 * Checked exception, because it extends Exception, so callers must catch or declare it. Its four
 * constructors pass straight through to Exception's matching ones.
 */
package com.norratro.pcr.analysis.fsodyecal.impl;

public class IgnorableFSODyeCalExceptionAuto extends Exception {
	public IgnorableFSODyeCalExceptionAuto() {
		super();
	}

	public IgnorableFSODyeCalExceptionAuto(String message, Throwable cause) {
		super(message, cause);
	}

	public IgnorableFSODyeCalExceptionAuto(String message) {
		super(message);
	}

	public IgnorableFSODyeCalExceptionAuto(Throwable cause) {
		super(cause);
	}
}
