package com.norratro.pcr.analysis;

/**
 * A derived class of {@link Exception} that is thrown
 * if some analysis was aborted for any reason.
 */
public class AnalysisException extends Exception {
	
	/**
	 * Thrown to abort an analysis. It is a checked exception, so callers must handle it or declare
	 * it.
	 */
	public AnalysisException() {
		super();
	}
	
	public AnalysisException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public AnalysisException(String message) {
		super(message);
	}
	
	public AnalysisException(Throwable cause) {
		super(cause);
	}
	
}
