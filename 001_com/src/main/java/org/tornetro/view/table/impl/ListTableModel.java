package org.tornetro.view.table.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;

/**
 * Table model of the elements of a list prop, one row each, with the columns
 * of a {@link TableRowView} (after an index column, if asked for). It follows
 * the list, its elements and the row view, on the Swing thread; its rows and
 * columns are those of the last event fired, so that a table never sees them
 * change without an event.
 * 
 * @param <T> type of element
 */
public class ListTableModel<T> extends AbstractTableModel implements ChangeListener, TableRowViewListener {

	private static final long serialVersionUID = 1L;

	private final Prop<? extends List<T>> list;
	private final TableRowView<? super T> rowView;
	private final boolean showIndex;
	private final String indexName;
	private final int indexOffset;

	/** The rows shown, as of the last event fired */
	private List<T> rows = Collections.emptyList();

	/** Elements followed for changes */
	private final Set<Changeable> followed = Collections.newSetFromMap(new IdentityHashMap<Changeable, Boolean>());

	/** Column count as of the last event fired */
	private int columns;

	/**
	 * @param list list shown
	 * @param rowView columns of each element
	 */
	public ListTableModel(Prop<? extends List<T>> list, TableRowView<? super T> rowView) {
		// No index column, and an empty index name and offset 0 that are then never shown.
		this(list, rowView, false, "", 0);
	}

	/**
	 * @param list reference to the list shown
	 * @param rowView columns of each element
	 */
	public ListTableModel(Reference<? extends CList<T>> list, TableRowView<? super T> rowView) {
		this(list.value(), rowView);
	}

	/**
	 * @param list reference to the list shown
	 * @param rowView columns of each element
	 * @param showIndex whether to show an index column first
	 * @param indexName name of the index column
	 * @param indexOffset index shown for the first row (e.g. 1)
	 */
	public ListTableModel(Reference<? extends CList<T>> list, TableRowView<? super T> rowView, boolean showIndex,
		String indexName, int indexOffset) {
		this(list.value(), rowView, showIndex, indexName, indexOffset);
	}

	/**
	 * @param list list shown
	 * @param rowView columns of each element
	 * @param showIndex whether to show an index column first
	 * @param indexName name of the index column
	 * @param indexOffset index shown for the first row (e.g. 1)
	 */
	public ListTableModel(Prop<? extends List<T>> list, TableRowView<? super T> rowView, boolean showIndex,
		String indexName, int indexOffset) {
		this.list = list;
		this.rowView = rowView;
		this.showIndex = showIndex;
		this.indexName = indexName;
		this.indexOffset = indexOffset;
		// Any change of the list prop, or of a followed element, comes in through change() and
		// refreshes the rows.
		list.features().addListener(this);
		rowView.addListener(this);
		// The first refresh always fires a structure event, so a table reads the column count only
		// after it is set.
		refresh(true);
	}

	/**
	 * @return the rows shown
	 */
	public List<T> getRows() {
		return rows;
	}

	/** Take the list's current elements, and tell the table */
	private void refresh(boolean structure) {
		List<T> next;
		// Copied under the change system's lock, as other threads (analyses) change the list
		Props.acquire();
		try {
			List<T> current = list.get();
			next = current == null ? Collections.<T> emptyList() : new ArrayList<T>(current);
		} finally {
			Props.release();
		}
		// All element listeners are dropped before the new rows are followed, so elements no
		// longer in the list stop refreshing the table.
		for (Changeable c : followed) {
			c.features().removeListener(this);
		}
		followed.clear();
		for (T t : next) {
			// The identity set gives an element listed twice one listener only, so one removal
			// above is enough for it.
			if (t instanceof Changeable && followed.add((Changeable) t)) {
				((Changeable) t).features().addListener(this);
			}
		}
		// Rows match only if they hold the same elements, by identity, in the same order; [a, b]
		// followed by [b, a] fires a data change, not a row update.
		boolean sameRows = next.size() == rows.size();
		for (int i = 0; sameRows && i < next.size(); i++) {
			sameRows = next.get(i) == rows.get(i);
		}
		rows = next;
		// For example, 3 row view columns plus the index column gives 4.
		int count = rowView.getColumnCount() + (showIndex ? 1 : 0);
		// The column count is only taken here, with the structure event, so getColumnCount never
		// changes before a table is told.
		if (structure || count != columns) {
			columns = count;
			fireTableStructureChanged();
		} else if (!sameRows) {
			fireTableDataChanged();
		} else if (!rows.isEmpty()) {
			fireTableRowsUpdated(0, rows.size() - 1);
		}
	}

	/** Refresh on the Swing thread */
	private void refreshLater(final boolean structure) {
		// Changes may come from other threads, but rows and columns are only swapped on the Swing
		// thread.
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

	/** Stop following the list, its elements and the row view */
	public void dispose() {
		list.features().removeListener(this);
		rowView.removeListener(this);
		for (Changeable c : followed) {
			c.features().removeListener(this);
		}
		followed.clear();
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columns;
	}

	@Override
	public String getColumnName(int column) {
		// With the index column, table column 1 is row view column 0.
		if (showIndex) {
			if (column == 0) {
				return indexName;
			}
			column--;
		}
		return rowView.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		if (showIndex) {
			if (column == 0) {
				return Integer.class;
			}
			column--;
		}
		Class<?> c = rowView.getColumnClass(column);
		// A view giving no class is shown as Object.
		return c == null ? Object.class : c;
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (showIndex) {
			if (column == 0) {
				// For example, with offset 1 the first row shows 1.
				return row + indexOffset;
			}
			column--;
		}
		return rowView.getColumn(rows.get(row), column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		if (showIndex) {
			if (column == 0) {
				return false;
			}
			column--;
		}
		return rowView.isEditable(rows.get(row), column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		if (showIndex) {
			if (column == 0) {
				// Writes to the index column are ignored.
				return;
			}
			column--;
		}
		rowView.setColumn(rows.get(row), column, value);
	}
}
