package org.tornetro.view.table.columns;

import javax.swing.table.TableModel;

/**
 * Chooses the columns a table shows of its model, in order.
 */
public interface ColumnLayout {

	/**
	 * @param model the table model
	 * @return the columns to show
	 */
	public Iterable<ColumnInfo> layout(TableModel model);
}
