package org.tornetro.properties.exception;

/**
 * Thrown when a read-only prop is set
 */
public class ReadOnlyException extends RuntimeException {

	/**
	 * Change this only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what was refused
	 */
	public ReadOnlyException(String message) {
		super(message);
	}
}
