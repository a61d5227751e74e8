package org.tornetro.view.table.impl;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.view.table.TableRowView;

/**
 * Table of the elements of a list, one row each, with the columns of a
 * {@link TableRowView}.
 * 
 * @param <T> type of element
 */
public class ListTableView<T> extends TableViewBase {

	private final ListTableModel<T> model;

	/**
	 * @param list reference to the list shown
	 * @param rowView columns of each element
	 */
	public ListTableView(Reference<? extends CList<T>> list, TableRowView<? super T> rowView) {
		this(list.value(), rowView);
	}

	/**
	 * @param list reference to the list shown
	 * @param rowView columns of each element
	 * @param sortable whether the user may sort the rows by a column
	 */
	public ListTableView(Reference<? extends CList<T>> list, TableRowView<? super T> rowView, boolean sortable) {
		// The model built here belongs to this view and is disposed with it.
		this(new ListTableModel<T>(list, rowView), sortable);
	}

	/**
	 * @param list list shown
	 * @param rowView columns of each element
	 */
	public ListTableView(Prop<? extends CList<T>> list, TableRowView<? super T> rowView) {
		this(new ListTableModel<T>(list, rowView), false);
	}

	private ListTableView(ListTableModel<T> model, boolean sortable) {
		// No column layout, and no sideways scrolling.
		super(model, null, sortable, false);
		this.model = model;
	}

	@Override
	public void dispose() {
		// Stops the model following the list, its elements and the row view.
		model.dispose();
	}
}
