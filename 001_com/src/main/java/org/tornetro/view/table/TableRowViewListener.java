package org.tornetro.view.table;

/**
 * Told of changes in a {@link TableRowView}.
 */
public interface TableRowViewListener {

	/**
	 * @param view the row view
	 * @param structureChanged true if the columns themselves changed, false if
	 *            only their values did
	 */
	public void tableRowViewChanged(TableRowView<?> view, boolean structureChanged);
}
