package org.tornetro.io;

/**
 * The result of checking an object against those already written: whether it is new, and the
 * reference value that identifies it in the written data.
 */
public class ReferenceCheck {

	private final boolean isNew;
	private final String value;

	/**
	 * Package-private, so only classes in org.tornetro.io create checks; the same value serves
	 * both outcomes.
	 */
	ReferenceCheck(boolean isNew, String value) {
		this.isNew = isNew;
		this.value = value;
	}

	/**
	 * @return true if the object has not been written before, so it must be written in full
	 */
	public boolean isNew() {
		return isNew;
	}

	/**
	 * @return the id of the object, written as "id" when new and as "ref" otherwise
	 */
	public String getValue() {
		return value;
	}
}
