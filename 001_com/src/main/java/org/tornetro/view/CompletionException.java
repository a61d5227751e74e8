package org.tornetro.view;

/**
 * Thrown when a {@link View} cannot complete (commit) the edit in progress,
 * for example because the value entered is not valid.
 */
public class CompletionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message description of the problem
	 */
	public CompletionException(String message) {
		// For a problem with no underlying exception.
		super(message);
	}

	/**
	 * @param message description of the problem
	 * @param cause underlying cause
	 */
	public CompletionException(String message, Throwable cause) {
		// Keeps the cause, so its stack trace is reported with this one.
		super(message, cause);
	}
}
