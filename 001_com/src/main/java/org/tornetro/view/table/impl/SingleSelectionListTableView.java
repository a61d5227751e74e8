package org.tornetro.view.table.impl;

import java.util.List;

import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.columns.ColumnLayout;

/**
 * Table of the elements of a list in which the user selects at most one; the
 * list and selection are those of a {@link ListAndSelectionAndValueReference}.
 * When the list changes, the selection follows the element selected: it
 * moves with it, and is cleared when the element is removed.
 * 
 * @param <T> type of element
 */
public class SingleSelectionListTableView<T> extends SingleSelectionTableModelView {

	private final ListTableModel<T> model;

	/** The element selected */
	private T selected;

	/**
	 * @param reference list and selection
	 * @param rowView columns of each element
	 */
	public SingleSelectionListTableView(ListAndSelectionAndValueReference<T> reference, TableRowView<? super T> rowView) {
		this(reference, rowView, null, false, false, "", 0);
	}

	/**
	 * @param reference list and selection
	 * @param rowView columns of each element
	 * @param layout column layout, or null for all columns
	 * @param sortable whether the user may sort the rows by a column
	 * @param showIndex whether to show an index column first
	 * @param indexName name of the index column
	 * @param indexOffset index shown for the first row (e.g. 1)
	 */
	public SingleSelectionListTableView(ListAndSelectionAndValueReference<T> reference, TableRowView<? super T> rowView,
		ColumnLayout layout, boolean sortable, boolean showIndex, String indexName, int indexOffset) {
		this(new ListTableModel<T>(reference.value(), rowView, showIndex, indexName, indexOffset), reference, layout,
			sortable);
	}

	private SingleSelectionListTableView(ListTableModel<T> model, ListAndSelectionAndValueReference<T> reference,
		ColumnLayout layout, boolean sortable) {
		super(model, layout, sortable, false, reference.selection());
		this.model = model;
		selected = element(selection.get());
	}

	/** Move the selection to the selected element's new row, or clear it */
	@Override
	protected void rowsChanged() {
		List<T> rows = model.getRows();
		int index = -1;
		for (int i = 0; i < rows.size() && selected != null; i++) {
			if (rows.get(i) == selected) {
				index = i;
				break;
			}
		}
		if (index < 0) {
			selected = null;
		}
		select(index < 0 ? null : index);
		update();
	}

	/** The element at a model row, or null */
	private T element(Integer modelRow) {
		List<T> rows = model == null ? null : model.getRows();
		return rows == null || modelRow == null || modelRow < 0 || modelRow >= rows.size() ? null : rows.get(modelRow);
	}

	@Override
	protected void select(Integer modelRow) {
		if (model != null) {
			selected = element(modelRow);
		}
		super.select(modelRow);
	}

	@Override
	public void update() {
		if (model != null && !rowsPending) {
			selected = element(selection.get());
		}
		super.update();
	}

	@Override
	public void dispose() {
		super.dispose();
		model.dispose();
	}
}
