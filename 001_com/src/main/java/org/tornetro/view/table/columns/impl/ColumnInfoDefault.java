package org.tornetro.view.table.columns.impl;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.tornetro.view.table.columns.ColumnInfo;

/**
 * Default {@link ColumnInfo}.
 */
public class ColumnInfoDefault implements ColumnInfo {

	/** Minimum width of columns given only a width */
	private static final int MIN_WIDTH = 15;

	/**
	 * Set once in the constructor and never changed.
	 */
	private final int modelIndex, preferredWidth, minWidth, maxWidth;
	private final TableCellEditor editor;
	private final TableCellRenderer renderer;
	private final String name;

	/**
	 * @param modelIndex model column
	 * @param width preferred width
	 */
	public ColumnInfoDefault(int modelIndex, int width) {
		// No editor or renderer, so the table's defaults are used; the widths are bounded as in
		// the next constructor.
		this(modelIndex, width, null, null);
	}

	/**
	 * @param modelIndex model column
	 * @param width preferred width
	 * @param editor cell editor, or null
	 * @param renderer cell renderer, or null
	 */
	public ColumnInfoDefault(int modelIndex, int width, TableCellEditor editor, TableCellRenderer renderer) {
		// The minimum is 15 pixels, and Integer.MAX_VALUE leaves the width unbounded. For example,
		// (2, 80) gives model column 2, preferred 80, min 15 and max Integer.MAX_VALUE.
		this(modelIndex, width, MIN_WIDTH, Integer.MAX_VALUE, editor, renderer);
	}

	/**
	 * @param modelIndex model column
	 * @param preferredWidth preferred width
	 * @param minWidth minimum width
	 * @param maxWidth maximum width
	 */
	public ColumnInfoDefault(int modelIndex, int preferredWidth, int minWidth, int maxWidth) {
		// No editor or renderer, so the table's defaults are used.
		this(modelIndex, preferredWidth, minWidth, maxWidth, null, null);
	}

	/**
	 * @param modelIndex model column
	 * @param preferredWidth preferred width
	 * @param minWidth minimum width
	 * @param maxWidth maximum width
	 * @param editor cell editor, or null
	 */
	public ColumnInfoDefault(int modelIndex, int preferredWidth, int minWidth, int maxWidth, TableCellEditor editor) {
		this(modelIndex, preferredWidth, minWidth, maxWidth, editor, null);
	}

	/**
	 * @param modelIndex model column
	 * @param preferredWidth preferred width
	 * @param minWidth minimum width
	 * @param maxWidth maximum width
	 * @param editor cell editor, or null
	 * @param renderer cell renderer, or null
	 */
	public ColumnInfoDefault(int modelIndex, int preferredWidth, int minWidth, int maxWidth, TableCellEditor editor,
		TableCellRenderer renderer) {
		this(modelIndex, preferredWidth, minWidth, maxWidth, editor, renderer, null);
	}

	/**
	 * @param modelIndex model column
	 * @param preferredWidth preferred width
	 * @param minWidth minimum width
	 * @param maxWidth maximum width
	 * @param editor cell editor, or null
	 * @param renderer cell renderer, or null
	 * @param name header, or null for the model's column name
	 */
	public ColumnInfoDefault(int modelIndex, int preferredWidth, int minWidth, int maxWidth, TableCellEditor editor,
		TableCellRenderer renderer, String name) {
		// Widths are stored as given. Keeping min, preferred and max in order is left to the
		// caller.
		this.modelIndex = modelIndex;
		this.preferredWidth = preferredWidth;
		this.minWidth = minWidth;
		this.maxWidth = maxWidth;
		this.editor = editor;
		this.renderer = renderer;
		// A null name makes the header come from the model's column name.
		this.name = name;
	}

	@Override
	public int getModelIndex() {
		return modelIndex;
	}

	@Override
	public int getPreferredWidth() {
		return preferredWidth;
	}

	@Override
	public int getMinWidth() {
		return minWidth;
	}

	@Override
	public int getMaxWidth() {
		return maxWidth;
	}

	@Override
	public TableCellEditor getCellEditor() {
		return editor;
	}

	@Override
	public TableCellRenderer getCellRenderer() {
		return renderer;
	}

	@Override
	public String getName() {
		return name;
	}
}
