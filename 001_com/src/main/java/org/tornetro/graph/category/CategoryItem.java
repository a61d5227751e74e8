package org.tornetro.graph.category;

import org.tornetro.properties.change.Immutable;
import org.tornetro.vector.Vec;

/**
 * A single item to display on a {@link CategoryGraph}
 */
public class CategoryItem implements Immutable {

	/**
	 * A negative id marks an item that is always drawn as selected.
	 */
	private final Integer id;
	private final boolean showValueLine;
	private final boolean showBar;
	private final boolean showRange;
	private final boolean showError;
	private final Object a;
	private final Object b;
	private final Vec value;


	/**
	 * @param id
	 * @param showValueLine
	 * @param showBar
	 * @param showRange
	 * @param showError
	 * @param a
	 * @param b
	 * @param value
	 */
	public CategoryItem(Integer id, boolean showValueLine, boolean showBar, boolean showRange, boolean showError, Object a, Object b, Vec value) {
		this.id = id;
		this.showValueLine = showValueLine;
		this.showBar = showBar;
		this.showRange = showRange;
		this.showError = showError;
		this.a = a;
		this.b = b;
		this.value = value;
	}

	/**
	 * @return id
	 */
	public Integer id() {
		return id;
	}
	/**
	 * @return showValueLine
	 */
	public boolean showValueLine() {
		return showValueLine;
	}
	/**
	 * @return showBar
	 */
	public boolean showBar() {
		return showBar;
	}
	/**
	 * @return showRange
	 */
	public boolean showRange() {
		return showRange;
	}
	/**
	 * @return showError
	 */
	public boolean showError() {
		return showError;
	}
	/**
	 * @return a
	 */
	public Object a() {
		return a;
	}
	/**
	 * @return b
	 */
	public Object b() {
		return b;
	}
	/**
	 * @return value
	 */
	public Vec value() {
		return value;
	}
	
}
