package org.tornetro.view.table.columns;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * How a table shows one column of its model.
 */
public interface ColumnInfo {

	/**
	 * @return index of the column in the table model
	 */
	public int getModelIndex();

	/**
	 * @return preferred width in pixels
	 */
	public int getPreferredWidth();

	/**
	 * @return minimum width in pixels
	 */
	public int getMinWidth();

	/**
	 * @return maximum width in pixels
	 */
	public int getMaxWidth();

	/**
	 * @return editor of the column's cells, or null for the table's default
	 */
	public TableCellEditor getCellEditor();

	/**
	 * @return renderer of the column's cells, or null for the table's default
	 */
	public TableCellRenderer getCellRenderer();

	/**
	 * @return header of the column, or null for the model's column name
	 */
	public String getName();
}
