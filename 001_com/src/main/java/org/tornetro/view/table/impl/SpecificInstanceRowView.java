package org.tornetro.view.table.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.exception.InvalidValueException;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;

/**
 * One Boolean column, true in the row that is the instance a prop holds (e.g.
 * the calibrator sample). Checking a row makes it the instance.
 * 
 * @param <T> type of row
 */
public class SpecificInstanceRowView<T> implements TableRowView<T>, ChangeListener {

	private final Prop<T> instance;
	private final boolean editable;
	private final boolean allowNone;
	private final String name;
	private final List<TableRowViewListener> listeners = new CopyOnWriteArrayList<TableRowViewListener>();

	/**
	 * @param instance the instance
	 * @param editable whether the user may check rows
	 * @param allowNone whether the user may uncheck the instance's row,
	 *            leaving none
	 * @param name name of the column
	 */
	public SpecificInstanceRowView(Prop<T> instance, boolean editable, boolean allowNone, String name) {
		this.instance = instance;
		this.editable = editable;
		this.allowNone = allowNone;
		this.name = name;
		instance.features().addListener(this);
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public String getColumnName(int col) {
		return name;
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return Boolean.class;
	}

	@Override
	public Object getColumn(T row, int col) {
		// Compared by identity, and a null row is never checked, even when the prop holds null.
		return row != null && row == instance.get();
	}

	@Override
	public boolean isEditable(T row, int col) {
		// The same for every row.
		return editable;
	}

	@Override
	public void setColumn(T row, int col, Object value) {
		try {
			if (Boolean.TRUE.equals(value)) {
				// Checking any row makes it the instance; the old row shows unchecked after the
				// change event.
				instance.set(row);
			} else if (allowNone && row == instance.get()) {
				instance.set(null);
			}
		} catch (InvalidValueException e) {
			// refused: the column keeps showing the instance held
		}
	}

	@Override
	public void change(List<Changeable> changed, Map<Changeable, Change> changes) {
		for (TableRowViewListener l : listeners) {
			// False: the column count stays at 1, and only the checks change.
			l.tableRowViewChanged(this, false);
		}
	}

	@Override
	public void addListener(TableRowViewListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(TableRowViewListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void dispose() {
		instance.features().removeListener(this);
	}
}
