package org.tornetro.info;

/**
 * Whether a prop's value can be set
 */
public enum PropEditability {
	/** The value can be set */
	EDITABLE,
	/** The value cannot be set */
	READ_ONLY
}
