/*
 * Immutable row for list renderers: a display name, the cell object, its type, and the id used to
 * look up a registered renderer. The three-argument factory uses the type's canonical name as the
 * id, matching class-based registration.
 */
package org.tornetro.graph;

public final class Value {

	private final String name;
	private final Object cell;
	private final String lookupID;
	private final Class<?> type;

	private Value(String name, Object cell, Class<?> type, String id) {
		super();
		this.name = name;
		this.cell = cell;
		this.lookupID = id;
		this.type = type;
	}

	public Object cell() {
		return cell;
	}

	public String name() {
		return name;
	}

	public String id() {
		return lookupID;
	}

	public Class<?> type() {
		return type;
	}

	public static Value of(String name, Object cell, Class<?> type) {
		return new Value(name, cell, type, type.getCanonicalName());
	}

	public static Value of(String name, Object cell, Class<?> type, String id) {
		return new Value(name, cell, type, id);
	}
}
