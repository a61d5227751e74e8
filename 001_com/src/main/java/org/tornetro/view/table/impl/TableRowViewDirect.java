package org.tornetro.view.table.impl;

import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;

/**
 * One read-only column holding each element itself.
 * 
 * @param <T> type of element
 */
public class TableRowViewDirect<T> implements TableRowView<T> {

	private final Class<T> clazz;

	private final String name;

	/**
	 * @param clazz class of the elements
	 * @param name name of the column
	 */
	public TableRowViewDirect(Class<T> clazz, String name) {
		this.clazz = clazz;
		this.name = name;
	}

	@Override
	public int getColumnCount() {
		// There is only one column, so col is never checked: every index gets the same name, class
		// and value.
		return 1;
	}

	@Override
	public String getColumnName(int col) {
		return name;
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return clazz;
	}

	@Override
	public Object getColumn(T row, int col) {
		return row;
	}

	@Override
	public boolean isEditable(T row, int col) {
		return false;
	}

	/**
	 * Cells are never editable, so a set value is dropped, and since nothing changes no listener
	 * is kept.
	 */
	@Override
	public void setColumn(T row, int col, Object value) {
	}

	@Override
	public void addListener(TableRowViewListener listener) {
	}

	@Override
	public void removeListener(TableRowViewListener listener) {
	}

	@Override
	public void dispose() {
	}
}
