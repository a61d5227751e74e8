package org.tornetro.view.maplist.impl;

import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.view.info.Named;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;

/**
 * Table model of a map from keys to lists: for each key, in the order of a
 * list of keys, the columns of a {@link TableRowView} of the elements of the
 * key's list; row i holds element i of every list.
 * 
 * @param <K> type of key
 * @param <V> type of element
 */
public class MapListTableModelColumnOrder<K, V> extends AbstractTableModel implements ChangeListener,
	TableRowViewListener {

	private static final long serialVersionUID = 1L;

	private final Prop<? extends Map<K, ? extends List<? extends V>>> map;
	private final Prop<? extends CList<? extends K>> keys;
	private final TableRowView<? super V> rowView;
	private final boolean keyNames;

	/** Row and column counts as of the last event fired */
	private int rows, columns;

	/**
	 * @param map lists by key
	 * @param keys order of the keys
	 * @param rowView columns of each element
	 */
	public MapListTableModelColumnOrder(Prop<? extends Map<K, ? extends List<? extends V>>> map,
		Prop<? extends CList<? extends K>> keys, TableRowView<? super V> rowView) {
		this(map, keys, rowView, false);
	}

	/**
	 * @param map lists by key
	 * @param keys order of the keys
	 * @param rowView columns of each element
	 * @param keyNames whether column names start with the key's name
	 */
	public MapListTableModelColumnOrder(Prop<? extends Map<K, ? extends List<? extends V>>> map,
		Prop<? extends CList<? extends K>> keys, TableRowView<? super V> rowView, boolean keyNames) {
		this.map = map;
		this.keys = keys;
		this.rowView = rowView;
		this.keyNames = keyNames;
		map.features().addListener(this);
		keys.features().addListener(this);
		rowView.addListener(this);
		// Rows are as many as the longest list, so shorter lists leave empty cells. Lists of 2 and
		// 5 give 5 rows.
		rows = countRows();
		columns = getColumnCount();
	}

	private int keyCount() {
		List<? extends K> k = keys.get();
		return k == null ? 0 : k.size();
	}

	private int countRows() {
		int n = 0;
		for (int i = 0; i < keyCount(); i++) {
			List<? extends V> list = list(i);
			n = Math.max(n, list == null ? 0 : list.size());
		}
		return n;
	}

	/** The list of the i-th key, or null */
	private List<? extends V> list(int key) {
		Map<K, ? extends List<? extends V>> m = map.get();
		// Called only with key below keyCount(), so the key list is not null here.
		return m == null ? null : m.get(keys.get().get(key));
	}

	/** Take the map's contents, and tell the table */
	private void refresh(boolean structure) {
		rows = countRows();
		int count = getColumnCount();
		// A structure event makes the table rebuild its columns. It is needed when the row view
		// says so or the column count changed, and a data event suffices otherwise.
		if (structure || count != columns) {
			columns = count;
			fireTableStructureChanged();
		} else {
			fireTableDataChanged();
		}
	}

	private void refreshLater(final boolean structure) {
		// Events are fired only on the event dispatch thread. Changes made there refresh at once;
		// others are queued.
		if (SwingUtilities.isEventDispatchThread()) {
			refresh(structure);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					refresh(structure);
				}
			});
		}
	}

	@Override
	public void change(List<Changeable> changed, Map<Changeable, Change> changes) {
		refreshLater(false);
	}

	@Override
	public void tableRowViewChanged(TableRowView<?> view, boolean structureChanged) {
		refreshLater(structureChanged);
	}

	@Override
	public int getRowCount() {
		return rows;
	}

	@Override
	public int getColumnCount() {
		// 3 keys with a 2-column row view give 6 columns.
		return keyCount() * rowView.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		// Column / per picks the key and column % per picks the row view's column. With per 2,
		// column 5 is key 2, column 1.
		int per = rowView.getColumnCount();
		String name = rowView.getColumnName(column % per);
		if (!keyNames) {
			return name;
		}
		K key = keys.get().get(column / per);
		String keyName = key instanceof Named ? ((Named) key).name().get() : String.valueOf(key);
		// An empty or null column name leaves just the key's name.
		return name == null || name.isEmpty() ? keyName : keyName + " " + name;
	}

	@Override
	public Class<?> getColumnClass(int column) {
		Class<?> c = rowView.getColumnClass(column % rowView.getColumnCount());
		// A null class falls back to Object.
		return c == null ? Object.class : c;
	}

	/** The element of a row for a column, or null */
	private V element(int row, int column) {
		List<? extends V> list = list(column / rowView.getColumnCount());
		// Rows past a shorter list's end have no element, so the cell is empty and not editable.
		return list == null || row >= list.size() ? null : list.get(row);
	}

	@Override
	public Object getValueAt(int row, int column) {
		V v = element(row, column);
		return v == null ? null : rowView.getColumn(v, column % rowView.getColumnCount());
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		V v = element(row, column);
		return v != null && rowView.isEditable(v, column % rowView.getColumnCount());
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		V v = element(row, column);
		if (v != null) {
			rowView.setColumn(v, column % rowView.getColumnCount(), value);
		}
	}
}
