package org.tornetro.reference.impl;

import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;

/**
 * {@link Reference} to the value of another reference while that value is an instance of a
 * class, and to null otherwise
 * 
 * @param <T> the type of value
 */
public class ReferenceWithClassFilter<T> extends ReferenceDefault<T> {

	private ReferenceWithClassFilter(Prop<T> value) {
		super(value);
	}

	/**
	 * @param clazz the class
	 * @param reference the reference filtered, of any type
	 * @return the filtered reference
	 */
	public static <T> ReferenceWithClassFilter<T> createUnsafe(Class<T> clazz, Reference<?> reference) {
		// The filtered prop is calculated from the other reference's prop and named after the
		// class. Values of another class read as null, so T need not match the other reference's
		// type.
		return new ReferenceWithClassFilter<T>(Props.classFiltered(clazz, clazz.getSimpleName(), reference.value()));
	}
}
