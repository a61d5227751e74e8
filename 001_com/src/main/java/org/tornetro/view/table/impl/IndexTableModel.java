package org.tornetro.view.table.impl;

import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.exception.InvalidValueException;

/**
 * Table model of one Boolean column which is true in the row whose index an
 * Integer prop holds (e.g. the stage at which to acquire), over as many rows
 * as a count prop holds. Checking a row moves the index to it.
 */
public class IndexTableModel extends AbstractTableModel implements ChangeListener {

	private static final long serialVersionUID = 1L;

	private final Prop<Integer> index;
	private final Prop<Integer> count;
	private final Prop<Boolean> locked;
	private final String name;
	private final boolean editable;
	private final boolean allowNone;

	/** Row count as of the last event fired */
	private int rows;

	/**
	 * @param index index of the row that is true, -1 (or null) for none
	 * @param count number of rows
	 * @param locked no editing while it holds true; may be null
	 * @param name name of the column
	 * @param editable whether the user may check rows
	 * @param allowNone whether the user may uncheck the row checked, leaving
	 *            none
	 */
	public IndexTableModel(Prop<Integer> index, Prop<Integer> count, Prop<Boolean> locked, String name,
		boolean editable, boolean allowNone) {
		this.index = index;
		this.count = count;
		this.locked = locked;
		this.name = name;
		this.editable = editable;
		this.allowNone = allowNone;
		index.features().addListener(this);
		count.features().addListener(this);
		// The count is cached so getRowCount agrees with the last event fired. Reading it live
		// could change the rows without fireTableDataChanged.
		rows = rowCount();
	}

	private int rowCount() {
		Integer n = count.get();
		// A null count gives no rows.
		return n == null ? 0 : n;
	}

	@Override
	public void change(List<Changeable> changed, Map<Changeable, Change> changes) {
		// Table events go on the event dispatch thread. Changes made on other threads are posted
		// there with invokeLater.
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				int n = rowCount();
				// A new row count needs a full data change. Otherwise every row is redrawn, since
				// the checked row may have moved: count 5 and index 1→3 update rows 0 to 4.
				if (n != rows) {
					rows = n;
					fireTableDataChanged();
				} else if (n > 0) {
					fireTableRowsUpdated(0, n - 1);
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			refresh.run();
		} else {
			SwingUtilities.invokeLater(refresh);
		}
	}

	@Override
	public int getRowCount() {
		return rows;
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public String getColumnName(int column) {
		return name;
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return Boolean.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		Integer i = index.get();
		// An index of -1 or null matches no row, since rows start at 0.
		return i != null && i == row;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// Editability is the same for every row, and the lock overrides editable.
		return editable && (locked == null || !Boolean.TRUE.equals(locked.get()));
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		try {
			// Checking any row moves the index there. Unchecking clears it to -1 only when
			// allowNone is set and the row is the checked one; otherwise the row stays checked.
			if (Boolean.TRUE.equals(value)) {
				index.set(row);
			} else if (allowNone && Boolean.TRUE.equals(getValueAt(row, column))) {
				index.set(-1);
			}
		} catch (InvalidValueException e) {
			// refused: the column keeps showing the index held
		}
		// Every row is redrawn, because the old and new checked rows both change and a refused
		// value must show the held index again. With no rows, Math.max gives 0 to 0.
		fireTableRowsUpdated(0, Math.max(0, rows - 1));
	}
}
