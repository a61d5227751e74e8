package org.tornetro.view.table.impl;

import java.util.List;
import java.util.Map;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.exception.InvalidValueException;
import org.tornetro.system.Props;
import org.tornetro.view.table.columns.ColumnLayout;

/**
 * Table of a {@link TableModel} in which the user selects at most one row; the
 * model index of the selected row is kept in step with an Integer prop (-1,
 * or null, for none).
 */
public class SingleSelectionTableModelView extends TableViewBase implements ChangeListener {

	/** Selected model row */
	protected final Prop<Integer> selection;

	/** True while the table's selection is being set from the prop */
	private boolean syncing = false;


	/**
	 * @param model model shown
	 * @param layout column layout, or null for all columns
	 * @param sortable whether the user may sort the rows by a column
	 * @param selection selected model row
	 */
	public SingleSelectionTableModelView(TableModel model, ColumnLayout layout, boolean sortable, Prop<Integer> selection) {
		this(model, layout, sortable, false, selection);
	}

	SingleSelectionTableModelView(TableModel model, ColumnLayout layout, boolean sortable, boolean scrollHorizontally,
		Prop<Integer> selection) {
		super(model, layout, sortable, scrollHorizontally);
		this.selection = selection;
		// At most one row can be selected.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (!syncing && !rowsPending && !e.getValueIsAdjusting()) {
					int row = table.getSelectedRow();
					// No row selected is written as -1.
					select(row < 0 ? -1 : toModel(row));
				}
			}
		});
		Props.getPropSystem().getUpdateManager().registerUpdatable(this);
		selection.features().addListener(this);
		update();
	}

	@Override
	protected void rowsChanged() {
		update();
	}

	/**
	 * Set the selection prop, unless it already holds the value
	 * 
	 * @param modelRow selected model row, or -1 for none
	 */
	private void select(int modelRow) {
		Integer current = selection.get();
		// Null counts as no selection: over null only a row of 0 or more is written, and over -1
		// only a different row.
		if (current == null ? modelRow >= 0 : current != modelRow) {
			try {
				selection.set(modelRow);
			} catch (InvalidValueException e) {
				// A refused row is reshown after the current selection event has finished, so the
				// table goes back to the prop's row.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						update();
					}
				});
			}
		}
	}

	@Override
	public void change(List<Changeable> changed, Map<Changeable, Change> changes) {
		Props.getPropSystem().getUpdateManager().updateRequiredBy(this);
	}

	/** Show the prop's selection in the table */
	@Override
	public void update() {
		if (rowsPending) {
			return;
		}
		Integer s = selection.get();
		// Null, or a row with no view index, clears the table's selection.
		int row = s == null ? -1 : toView(s);
		syncing = true;
		try {
			if (row < 0) {
				table.clearSelection();
			} else if (table.getSelectedRow() != row) {
				table.setRowSelectionInterval(row, row);
				table.scrollRectToVisible(table.getCellRect(row, 0, true));
			}
		} finally {
			syncing = false;
		}
		super.update();
	}

	@Override
	public void dispose() {
		selection.features().removeListener(this);
		Props.getPropSystem().getUpdateManager().deregisterUpdatable(this);
	}
}
