package org.tornetro.view.table;

/**
 * Presents each element of a list as a row of columns.
 * 
 * @param <T> type of element
 */
public interface TableRowView<T> {

	/**
	 * @return number of columns
	 */
	public int getColumnCount();

	/**
	 * @param col column index
	 * @return name of the column
	 */
	public String getColumnName(int col);

	/**
	 * @param col column index
	 * @return class of the values in the column
	 */
	public Class<?> getColumnClass(int col);

	/**
	 * @param row element
	 * @param col column index
	 * @return value of the element's column
	 */
	public Object getColumn(T row, int col);

	/**
	 * @param row element
	 * @param col column index
	 * @return true if the element's column can be edited
	 */
	public boolean isEditable(T row, int col);

	/**
	 * @param row element
	 * @param col column index
	 * @param value new value of the element's column
	 */
	public void setColumn(T row, int col, Object value);

	/**
	 * @param listener told when the columns or their values change
	 */
	public void addListener(TableRowViewListener listener);

	/**
	 * @param listener listener to remove
	 */
	public void removeListener(TableRowViewListener listener);

	/**
	 * Release the row view from anything it follows
	 */
	public void dispose();
}
