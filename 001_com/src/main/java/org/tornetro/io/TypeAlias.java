package org.tornetro.io;

/**
 * The name under which a type is written: a base node name, and for types without a registered
 * alias an optional type tag holding the class name.
 */
public class TypeAlias {

	private final String base;
	/**
	 * Null when the base name alone identifies the type, because the class has a registered alias.
	 */
	private final String typeTag;

	TypeAlias(String base, String typeTag) {
		this.base = base;
		this.typeTag = typeTag;
	}

	/**
	 * @return the node name
	 */
	public String getBase() {
		return base;
	}

	/**
	 * @return whether a "type" attribute must be written beside the base name
	 */
	public boolean hasOptionalTag() {
		return typeTag != null;
	}

	/**
	 * @return the value of the "type" attribute, or null if none
	 */
	public String getTypeTag() {
		return typeTag;
	}
}
