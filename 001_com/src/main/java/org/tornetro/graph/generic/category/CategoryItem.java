package org.tornetro.graph.generic.category;

import org.tornetro.properties.change.Immutable;
import org.tornetro.vector.Vec;

/**
 * An item of a category graph: its id, its categories a and b, its value
 * (value, range low, range high, error), and what of it is drawn
 * 
 * @param <T> type of the id
 */
public class CategoryItem<T> implements Immutable {

	private final T id;
	private final boolean showValueLine;
	private final boolean showBar;
	private final boolean showRange;
	private final boolean showError;
	private final Object a;
	private final Object b;
	private final Vec value;

	/**
	 * No argument is checked. The flags only choose which parts are drawn, and value holds the
	 * value, range low, range high and error as given.
	 */
	public CategoryItem(T id, boolean showValueLine, boolean showBar, boolean showRange, boolean showError, Object a,
			Object b, Vec value) {
		this.id = id;
		this.showValueLine = showValueLine;
		this.showBar = showBar;
		this.showRange = showRange;
		this.showError = showError;
		this.a = a;
		this.b = b;
		this.value = value;
	}

	public T id() {
		return id;
	}

	public boolean showValueLine() {
		return showValueLine;
	}

	public boolean showBar() {
		return showBar;
	}

	public boolean showRange() {
		return showRange;
	}

	public boolean showError() {
		return showError;
	}

	public Object a() {
		return a;
	}

	public Object b() {
		return b;
	}

	public Vec value() {
		return value;
	}

}
