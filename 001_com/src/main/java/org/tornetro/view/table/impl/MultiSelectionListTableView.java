package org.tornetro.view.table.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import org.tornetro.collection.CCollection;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.selection.MultiSelectionReference;
import org.tornetro.system.Props;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.columns.ColumnLayout;

/**
 * Table of a {@link TableModel} in which the user selects any number of rows;
 * the model indices of the selected rows are kept in step with the collection
 * a prop holds. Over a {@link ListTableModel}, the selection follows the
 * selected elements when the list changes.
 * 
 * @param <T> type of the rows' elements
 */
public class MultiSelectionListTableView<T> extends TableViewBase implements ChangeListener {

	private final Prop<? extends CCollection<Integer>> selection;

	/** True while the table's selection is being set from the prop */
	private boolean syncing = false;


	/** The elements selected, when the model is a {@link ListTableModel} */
	private Set<Object> selected = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

	/**
	 * @param model model shown
	 * @param selection selected model rows
	 */
	public MultiSelectionListTableView(TableModel model, Prop<? extends CCollection<Integer>> selection) {
		this(model, selection, null, false, false);
	}

	/**
	 * @param model model shown
	 * @param selection selected model rows
	 * @param layout column layout, or null for all columns
	 */
	public MultiSelectionListTableView(TableModel model, Prop<? extends CCollection<Integer>> selection,
		ColumnLayout layout) {
		this(model, selection, layout, false, false);
	}

	/**
	 * @param model model shown
	 * @param selection selected model rows
	 * @param layout column layout, or null for all columns
	 * @param sortable whether the user may sort the rows by a column
	 */
	public MultiSelectionListTableView(TableModel model, Prop<? extends CCollection<Integer>> selection,
		ColumnLayout layout, boolean sortable) {
		this(model, selection, layout, sortable, false);
	}

	/**
	 * @param model model shown
	 * @param selection selected model rows
	 * @param layout column layout, or null for all columns
	 * @param sortable whether the user may sort the rows by a column
	 * @param scrollHorizontally whether columns keep their widths, so that a
	 *            wide table scrolls sideways
	 */
	public MultiSelectionListTableView(TableModel model, Prop<? extends CCollection<Integer>> selection,
		ColumnLayout layout, boolean sortable, boolean scrollHorizontally) {
		super(model, layout, sortable, scrollHorizontally);
		this.selection = selection;
		// The user may select several separate runs of rows.
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skipped while the selection is set from the prop, while rows are changing
				// (rowsChanged() handles that) and while a drag is going on, so only the final
				// selection is written.
				if (!syncing && !rowsPending && !e.getValueIsAdjusting()) {
					List<Integer> rows = new ArrayList<Integer>();
					for (int row : table.getSelectedRows()) {
						// Selected rows are stored as model indices, so sorting does not change
						// them.
						rows.add(toModel(row));
					}
					select(rows);
				}
			}
		});
		// change() only asks the update manager for an update; update() does the work later.
		Props.getPropSystem().getUpdateManager().registerUpdatable(this);
		selection.features().addListener(this);
		update();
	}

	/**
	 * @param reference list and selection
	 * @param rowView columns of each element
	 * @return table of the list's elements
	 */
	public static <T> MultiSelectionListTableView<T> create(MultiSelectionReference<T> reference,
		TableRowView<? super T> rowView) {
		return new MultiSelectionListTableView<T>(new ListTableModel<T>(reference.value(), rowView), reference.selection());
	}

	/**
	 * @param reference list and selection
	 * @param rowView columns of each element
	 * @param layout column layout, or null for all columns
	 * @param showIndex whether to show an index column first
	 * @param indexName name of the index column
	 * @param indexOffset index shown for the first row (e.g. 1)
	 * @return table of the list's elements
	 */
	public static <T> MultiSelectionListTableView<T> create(MultiSelectionReference<T> reference,
		TableRowView<? super T> rowView, ColumnLayout layout, boolean showIndex, String indexName, int indexOffset) {
		return new MultiSelectionListTableView<T>(new ListTableModel<T>(reference.value(), rowView, showIndex, indexName,
			indexOffset), reference.selection(), layout);
	}

	/** The elements shown, or null if the model is not a list's */
	private List<?> rows() {
		// Only a list model gives elements, so with any other model the selection does not follow
		// elements when the rows change.
		return table.getModel() instanceof ListTableModel ? ((ListTableModel<?>) table.getModel()).getRows() : null;
	}

	/** Set the selection, unless it already holds the rows */
	private void select(Collection<Integer> modelRows) {
		remember(modelRows);
		CCollection<Integer> current = selection.get();
		// Compared as sorted sets, so [3, 1] matches [1, 3]; the prop is only rewritten when the
		// rows really differ.
		if (current != null && !new TreeSet<Integer>(current).equals(new TreeSet<Integer>(modelRows))) {
			current.replace(modelRows);
		}
	}

	/** Remember the elements at the selected rows */
	private void remember(Collection<Integer> modelRows) {
		List<?> rows = rows();
		selected.clear();
		if (rows != null) {
			for (Integer i : modelRows) {
				// Null and out-of-range indices are skipped.
				if (i != null && i >= 0 && i < rows.size()) {
					selected.add(rows.get(i));
				}
			}
		}
	}

	/** Move the selection to the selected elements' new rows */
	@Override
	protected void rowsChanged() {
		// For example, if the selected element was at row 2 and an element is inserted at row 0,
		// the selection becomes [3].
		List<?> rows = rows();
		if (rows != null) {
			List<Integer> moved = new ArrayList<Integer>();
			for (int i = 0; i < rows.size(); i++) {
				if (selected.contains(rows.get(i))) {
					moved.add(i);
				}
			}
			// Elements no longer in the list drop out of the selection.
			select(moved);
		}
		update();
	}

	@Override
	public void change(List<Changeable> changed, Map<Changeable, Change> changes) {
		Props.getPropSystem().getUpdateManager().updateRequiredBy(this);
	}

	/** Show the prop's selection in the table */
	@Override
	public void update() {
		// While rows are pending, rowsChanged() calls update() once they are in.
		if (rowsPending) {
			return;
		}
		CCollection<Integer> current = selection.get();
		// The elements held now are what a later change of rows will follow.
		remember(current == null ? Collections.<Integer> emptySet() : current);
		syncing = true;
		try {
			ListSelectionModel model = table.getSelectionModel();
			// The listener ignores the steps in between; syncing also keeps it from writing back
			// the final state.
			model.setValueIsAdjusting(true);
			model.clearSelection();
			if (current != null) {
				for (Integer i : current) {
					// An index with no row in the view is not selected.
					int row = i == null ? -1 : toView(i);
					if (row >= 0) {
						model.addSelectionInterval(row, row);
					}
				}
			}
			model.setValueIsAdjusting(false);
		} finally {
			syncing = false;
		}
		super.update();
	}

	@Override
	public void dispose() {
		selection.features().removeListener(this);
		Props.getPropSystem().getUpdateManager().deregisterUpdatable(this);
		// Only a list model follows anything, so only it is disposed.
		if (table.getModel() instanceof ListTableModel) {
			((ListTableModel<?>) table.getModel()).dispose();
		}
	}
}
