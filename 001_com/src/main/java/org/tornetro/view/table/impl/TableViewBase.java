package org.tornetro.view.table.impl;

import java.awt.Color;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.tornetro.ui.impl.ColorCellRenderer;
import org.tornetro.view.CompletionException;
import org.tornetro.view.table.TableView;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;

/**
 * Base of the views showing a {@link TableModel} in a {@link JTable}, with the
 * columns a {@link ColumnLayout} chooses (all the model's columns if there is
 * no layout).
 */
abstract class TableViewBase implements TableView {

	/** The table */
	protected final JTable table;

	private final ColumnLayout layout;

	/** True from a change of the model's rows until the table has taken it */
	protected boolean rowsPending = false;

	/**
	 * @param model model shown
	 * @param layout column layout, or null for all the model's columns
	 * @param sortable whether the user may sort the rows by a column
	 * @param scrollHorizontally whether columns keep their widths, so that a
	 *            wide table scrolls sideways instead of squeezing them
	 */
	TableViewBase(TableModel model, ColumnLayout layout, boolean sortable, boolean scrollHorizontally) {
		this.layout = layout;
		table = new JTable(model);
		// Lets the table stretch to the scroll pane's height when it has only a few rows.
		table.setFillsViewportHeight(true);
		table.setDefaultRenderer(Color.class, new ColorCellRenderer(true, 20, 12, Color.black));
		if (layout != null) {
			// Otherwise the table would rebuild its columns from the model on each structure
			// change, losing the layout's widths, renderers and names.
			table.setAutoCreateColumnsFromModel(false);
			applyLayout();
			model.addTableModelListener(new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent e) {
					// HEADER_ROW marks a structure change, so the model's columns may differ and
					// the layout is applied again.
					if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
						applyLayout();
					}
				}
			});
		}
		model.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				// The table clears its selection after a change of rows; subclasses show their
				// selection again once it has done
				if (e.getType() != TableModelEvent.UPDATE || e.getFirstRow() == TableModelEvent.HEADER_ROW
					|| e.getLastRow() == Integer.MAX_VALUE) {
					// Reached for inserts, deletes, structure changes and whole-table updates
					// (last row Integer.MAX_VALUE, as fireTableDataChanged sends). Updates of a
					// bounded range of cells are left out.
					rowsPending = true;
					// This listener may be called before the table's own, so rowsChanged waits for
					// a later event on the Swing thread, when the table has taken the change.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							rowsPending = false;
							rowsChanged();
						}
					});
				}
			}
		});
		// With a sorter, view rows and model rows differ, hence toModel and toView.
		table.setAutoCreateRowSorter(sortable);
		if (scrollHorizontally) {
			// Columns keep their own widths instead of sharing the viewport's width.
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		}
	}

	/** Called once the table has taken a change of the model's rows */
	protected void rowsChanged() {
	}

	/** Make the table's columns from the layout */
	private void applyLayout() {
		// A fresh column model each time, so no column from an earlier layout stays.
		DefaultTableColumnModel columns = new DefaultTableColumnModel();
		TableModel model = table.getModel();
		for (ColumnInfo info : layout.layout(model)) {
			// A layout may name more columns than the model has: with 5 model columns (0..4),
			// index 5 is skipped.
			if (info.getModelIndex() >= model.getColumnCount()) {
				continue;
			}
			TableColumn column = new TableColumn(info.getModelIndex(), info.getPreferredWidth(),
				info.getCellRenderer(), info.getCellEditor());
			column.setMinWidth(info.getMinWidth());
			column.setMaxWidth(info.getMaxWidth());
			// Set after the bounds, since setPreferredWidth clamps into [min, max].
			column.setPreferredWidth(info.getPreferredWidth());
			// A null name falls back to the model's own column name.
			column.setHeaderValue(info.getName() != null ? info.getName() : model.getColumnName(info.getModelIndex()));
			columns.addColumn(column);
		}
		table.setColumnModel(columns);
	}

	@Override
	public JTable getComponent() {
		return table;
	}

	@Override
	public void setDefaultRenderer(Class<?> columnClass, TableCellRenderer renderer) {
		table.setDefaultRenderer(columnClass, renderer);
	}

	/**
	 * @param columnClass class of cell values
	 * @param editor editor of cells of that class
	 */
	public void setDefaultEditor(Class<?> columnClass, TableCellEditor editor) {
		table.setDefaultEditor(columnClass, editor);
	}

	/**
	 * @param columnClass class of cell values
	 * @return editor of cells of that class
	 */
	public TableCellEditor getDefaultEditor(Class<?> columnClass) {
		return table.getDefaultEditor(columnClass);
	}

	/**
	 * @param columnClass class of cell values
	 * @return renderer of cells of that class
	 */
	public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
		return table.getDefaultRenderer(columnClass);
	}

	/**
	 * @param height height of every row in pixels
	 */
	public void setRowHeight(int height) {
		table.setRowHeight(height);
	}

	/** Show the table without column headers */
	public void removeHeader() {
		table.setTableHeader(null);
	}

	/**
	 * @param viewRow row of the table as shown
	 * @return row of the model
	 */
	protected int toModel(int viewRow) {
		return table.convertRowIndexToModel(viewRow);
	}

	/**
	 * @param modelRow row of the model
	 * @return row of the table as shown, or -1 if it is not shown
	 */
	protected int toView(int modelRow) {
		// With a sorter, convertRowIndexToView throws for an index outside the model, so a stale
		// index, e.g. after rows were removed, gives -1 instead.
		return modelRow < 0 || modelRow >= table.getModel().getRowCount() ? -1 : table.convertRowIndexToView(modelRow);
	}

	@Override
	public void update() {
		table.repaint();
	}

	@Override
	public void cancel() {
		if (table.isEditing()) {
			// Drops the value being edited.
			table.getCellEditor().cancelCellEditing();
		}
	}

	@Override
	public void commit() throws CompletionException {
		// stopCellEditing returns false when the editor refuses its value; the cell then stays in
		// editing.
		if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
			throw new CompletionException("Invalid value in table cell");
		}
	}

	@Override
	public boolean isEditing() {
		return table.isEditing();
	}

	@Override
	public boolean selfNaming() {
		return false;
	}

	@Override
	public Format format() {
		return Format.LARGE;
	}
}
