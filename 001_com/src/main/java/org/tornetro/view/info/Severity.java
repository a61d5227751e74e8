package org.tornetro.view.info;

/**
 * Severity of a notification, from the least to the most severe.
 */
public enum Severity {

	/** Detail of interest only when debugging */
	FINEST(true),
	/** Routine progress update */
	UPDATE(true),
	/** Information for the user */
	INFO(false),
	/** Something the user should look at */
	WARNING(false),
	/** An error */
	ERROR(false),
	/** A failure that stopped an operation */
	FAILURE(false);

	/**
	 * The constants run from least to most severe, so ordinal and compareTo rank them. Reordering
	 * the constants changes that ranking.
	 */
	private final boolean fineGrained;

	private Severity(boolean fineGrained) {
		this.fineGrained = fineGrained;
	}

	/**
	 * @return true for minor severities, which a user may choose not to see
	 */
	public boolean isFineGrained() {
		return fineGrained;
	}
}
