package org.tornetro.properties.change;

/**
 * Kinds of {@link Change}
 */
public enum ChangeType {
	/** A change of a single value */
	PROP,
	/** A change of the contents of a list */
	LIST,
	/** A change of the contents of a map */
	MAP,
	/** A change of the contents of a set */
	SET,
	/** Any other change */
	OTHER
}
