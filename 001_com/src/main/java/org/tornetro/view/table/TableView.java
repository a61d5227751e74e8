package org.tornetro.view.table;

import javax.swing.table.TableCellRenderer;

import org.tornetro.view.JView;

/**
 * A {@link JView} showing a table.
 */
public interface TableView extends JView {

	/**
	 * @param columnClass class of cell values
	 * @param renderer renderer of cells of that class
	 */
	public void setDefaultRenderer(Class<?> columnClass, TableCellRenderer renderer);
}
