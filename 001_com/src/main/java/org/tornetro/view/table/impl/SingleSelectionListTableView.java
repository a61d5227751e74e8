package org.tornetro.view.table.impl;

import java.util.List;

import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.columns.ColumnLayout;

/**
 * Table of the elements of a list in which the user selects at most one; the
 * list and selection are those of a {@link ListAndSelectionAndValueReference}.
 * 
 * @param <T> type of element
 */
public class SingleSelectionListTableView<T> extends SingleSelectionTableModelView {

	private final ListTableModel<T> model;

	private final ListAndSelectionAndValueReference<T> reference;

	/**
	 * @param reference list and selection
	 * @param rowView columns of each element
	 */
	public SingleSelectionListTableView(ListAndSelectionAndValueReference<T> reference, TableRowView<? super T> rowView) {
		// No column layout, not sortable and no index column.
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
		// The model built here belongs to this view and is disposed with it.
		this(new ListTableModel<T>(reference.value(), rowView, showIndex, indexName, indexOffset), reference, layout,
			sortable);
	}

	private SingleSelectionListTableView(ListTableModel<T> model, ListAndSelectionAndValueReference<T> reference,
		ColumnLayout layout, boolean sortable) {
		// No sideways scrolling; the selection prop is the reference's.
		super(model, layout, sortable, false, reference.selection());
		this.model = model;
		this.reference = reference;
	}

	/**
	 * @param clazz class of the elements
	 * @param list the list
	 * @param rowView columns of each element
	 * @return table with a selection of its own
	 */
	public static <T> SingleSelectionListTableView<T> create(Class<T> clazz, Prop<? extends List<T>> list,
		TableRowView<? super T> rowView) {
		return create(clazz, list, rowView, null);
	}

	/**
	 * @param clazz class of the elements
	 * @param list the list
	 * @param rowView columns of each element
	 * @param layout column layout, or null for all columns
	 * @return table with a selection of its own
	 */
	public static <T> SingleSelectionListTableView<T> create(Class<T> clazz, Prop<? extends List<T>> list,
		TableRowView<? super T> rowView, ColumnLayout layout) {
		// The reference is built here from the list, so the table has a selection of its own.
		return new SingleSelectionListTableView<T>(new ListAndSelectionAndValueReferenceDefault<T>(clazz, list), rowView,
			layout, false, false, "", 0);
	}

	/**
	 * As {@link #create(Class, Prop, TableRowView)}
	 * 
	 * @param clazz class of the elements
	 * @param list the list
	 * @param rowView columns of each element
	 * @return table with a selection of its own
	 */
	public static <T> SingleSelectionListTableView<T> createWithoutOptimizedInternalChange(Class<T> clazz,
		Prop<? extends List<T>> list, TableRowView<? super T> rowView) {
		// Builds the same table as create().
		return create(clazz, list, rowView);
	}

	/**
	 * @return the list and selection shown
	 */
	public ListAndSelectionAndValueReference<T> getModel() {
		return reference;
	}

	@Override
	public void dispose() {
		// Stops following the selection first, then the model stops following the list.
		super.dispose();
		model.dispose();
	}
}
