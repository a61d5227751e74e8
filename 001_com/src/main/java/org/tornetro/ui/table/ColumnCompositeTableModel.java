package org.tornetro.ui.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Table model joining the columns of several models side by side, in the order given. The
 * models are meant to have the same rows; the first model decides the rows, and a cell of a
 * row another model does not (yet) have is null. Changes of the models are passed on; one that
 * comes with a change of the column count is passed on as a change of structure, so that a table
 * (and its sorter) never keeps columns that are gone.
 */
public class ColumnCompositeTableModel extends AbstractTableModel implements TableModelListener
{
	private static final long serialVersionUID = 1L;

	private final List<TableModel> models;

	/** Column count as of the last event fired */
	private int columns;

	/**
	 * @param models the models, whose columns follow each other in this order
	 */
	public ColumnCompositeTableModel(List<? extends TableModel> models)
	{
		// The list is copied, so later changes to the caller's list cannot shift the columns. The
		// models themselves are shared, and this model listens to them.
		this.models = new ArrayList<TableModel>(models);
		for (TableModel m : this.models)
		{
			m.addTableModelListener(this);
		}
		// The starting column count against which tableChanged detects structure changes.
		columns = getColumnCount();
	}

	@Override
	public int getRowCount()
	{
		return models.isEmpty() ? 0 : models.get(0).getRowCount();
	}

	@Override
	public int getColumnCount()
	{
		int n = 0;
		for (TableModel m : models)
		{
			n += m.getColumnCount();
		}
		return n;
	}

	/**
	 * @param column a column of this model
	 * @return index of the model holding the column
	 */
	private int modelOf(int column)
	{
		// With models of 2 and 3 columns, column 3 gives model 1, and the caller subtracts
		// offsetOf(1) = 2 to reach that model's column 1. A column past the total throws.
		for (int i = 0; i < models.size(); i++)
		{
			int n = models.get(i).getColumnCount();
			if (column < n)
			{
				return i;
			}
			column -= n;
		}
		throw new IndexOutOfBoundsException("No column " + column);
	}

	/**
	 * @param model index of a model
	 * @return index in this model of the model's first column
	 */
	private int offsetOf(int model)
	{
		int offset = 0;
		for (int i = 0; i < model; i++)
		{
			offset += models.get(i).getColumnCount();
		}
		return offset;
	}

	@Override
	public String getColumnName(int column)
	{
		int m = modelOf(column);
		return models.get(m).getColumnName(column - offsetOf(m));
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		int m = modelOf(column);
		return models.get(m).getColumnClass(column - offsetOf(m));
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		int m = modelOf(column);
		TableModel model = models.get(m);
		// Rows the first model has but this model lacks yet are not editable, and their value is
		// null.
		return row < model.getRowCount() && model.isCellEditable(row, column - offsetOf(m));
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		int m = modelOf(column);
		TableModel model = models.get(m);
		return row < model.getRowCount() ? model.getValueAt(row, column - offsetOf(m)) : null;
	}

	@Override
	public void setValueAt(Object value, int row, int column)
	{
		int m = modelOf(column);
		models.get(m).setValueAt(value, row, column - offsetOf(m));
	}

	@Override
	public void tableChanged(TableModelEvent e)
	{
		int m = models.indexOf(e.getSource());
		int count = getColumnCount();
		// The column count is recorded before firing, so that listeners querying the model during
		// the structure change see the new columns, and the next event compares against the new
		// count.
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW || count != columns)
		{
			columns = count;
			fireTableStructureChanged();
		}
		else if (e.getType() == TableModelEvent.UPDATE)
		{
			// The source model's column is shifted by the columns of the models before it.
			int column = e.getColumn() == TableModelEvent.ALL_COLUMNS ? TableModelEvent.ALL_COLUMNS
					: e.getColumn() + offsetOf(m);
			// Clipped to this model's rows, since the source may have more rows than the first
			// model.
			int last = Math.min(e.getLastRow(), getRowCount() - 1);
			// First row 0 and last row Integer.MAX_VALUE is the form fireTableDataChanged sends,
			// so it is passed on as a data change.
			if (e.getFirstRow() == 0 && e.getLastRow() == Integer.MAX_VALUE)
			{
				fireTableDataChanged();
			}
			else if (e.getFirstRow() <= last)
			{
				fireTableChanged(new TableModelEvent(this, e.getFirstRow(), last, column));
			}
		}
		else if (m == 0)
		{
			// Rows come and go with the first model
			fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(),
					TableModelEvent.ALL_COLUMNS, e.getType()));
		}
		else if (getRowCount() > 0)
		{
			// Another model catching up on rows: its cells change
			fireTableRowsUpdated(0, getRowCount() - 1);
		}
	}
}
