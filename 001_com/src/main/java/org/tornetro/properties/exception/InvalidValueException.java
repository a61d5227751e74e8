package org.tornetro.properties.exception;

/**
 * Thrown when a value is refused by a prop
 */
public class InvalidValueException extends RuntimeException {

	/**
	 * Change this only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message why the value is refused
	 */
	public InvalidValueException(String message) {
		super(message);
	}
}
