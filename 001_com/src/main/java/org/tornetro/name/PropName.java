package org.tornetro.name;

import org.tornetro.collection.CList;

/**
 * The name of a prop, with the class of its values
 * 
 * @param <T> the type of the prop's values
 */
public final class PropName<T> {

	/**
	 * Null when not known. Equality then treats it as matching any class.
	 */
	private final Class<T> propClass;
	private final String string;

	private PropName(Class<T> propClass, String string) {
		this.propClass = propClass;
		this.string = string;
	}

	/**
	 * @param propClass class of the prop's values
	 * @param string the name
	 * @return the prop name
	 */
	public static <T> PropName<T> create(Class<T> propClass, String string) {
		return new PropName<T>(propClass, string);
	}

	/**
	 * @param elementClass class of the list's elements
	 * @param string the name
	 * @return the name of a prop of a list
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> PropName<CList<T>> createList(Class<T> elementClass, String string) {
		// The element class is not kept: two list names with the same string but different element
		// classes are equal.
		return new PropName<CList<T>>((Class) CList.class, string);
	}

	/**
	 * @return the name as a string
	 */
	public String getString() {
		return string;
	}

	/**
	 * @return the class of the prop's values, null when not known
	 */
	public Class<T> getPropClass() {
		return propClass;
	}

	@Override
	public boolean equals(Object obj) {
		// Names match on their string, and on their class only when both classes are known.
		if (!(obj instanceof PropName<?>)) {
			return false;
		}
		PropName<?> other = (PropName<?>) obj;
		return string.equals(other.string)
			&& (propClass == null || other.propClass == null || propClass == other.propClass);
	}

	/**
	 * Only the string is hashed, so names that are equal through a null class still hash alike.
	 */
	@Override
	public int hashCode() {
		return string.hashCode();
	}

	@Override
	public String toString() {
		return string;
	}
}
