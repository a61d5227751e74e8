package org.tornetro.util;

import java.awt.Frame;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.impl.SingleSelectionListTableView;

/**
 * {@link Source} asking the user to select one element of a list, in a modal
 * dialog showing the list as a table
 *
 * @param <T> element type
 */
public class ListSelectionSource<T> extends SelectionDialog implements Source<T>
{
	/**
	 * Holds the list, the selected index and the selected value together. It is shared with the
	 * table view, which sets the selection through it.
	 */
	private final ListAndSelectionAndValueReference<T> listRef;

	/**
	 * @param owner window from which the dialog originates, or null
	 * @param title title of the dialog
	 * @param list elements to select from
	 * @param itemClass element class
	 * @param rowView gives the table row of an element
	 * @param showHeader true to show the table header
	 */
	public ListSelectionSource(Frame owner, String title, Prop<CList<T>> list, Class<T> itemClass,
			TableRowView<? super T> rowView, boolean showHeader)
	{
		// With no label above the table.
		this(owner, title, list, itemClass, rowView, showHeader, null);
	}

	/**
	 * @param owner window from which the dialog originates, or null
	 * @param title title of the dialog
	 * @param list elements to select from
	 * @param itemClass element class
	 * @param rowView gives the table row of an element
	 * @param showHeader true to show the table header
	 * @param labelText text shown above the table, or null
	 */
	public ListSelectionSource(Frame owner, String title, Prop<CList<T>> list, Class<T> itemClass,
			TableRowView<? super T> rowView, boolean showHeader, String labelText)
	{
		super(owner, title, labelText);
		listRef = new ListAndSelectionAndValueReferenceDefault<T>(itemClass, list);
		SingleSelectionListTableView<T> view = new SingleSelectionListTableView<T>(listRef, rowView);
		setCentre(addTable(view.getComponent(), showHeader));
	}

	/**
	 * @return the element the user selected
	 * @throws NoInstanceAvailableException if the user cancelled or selected nothing
	 */
	@Override
	public T get() throws NoInstanceAvailableException
	{
		boolean ok = showDialog();
		// Read after the dialog has closed.
		Integer selection = listRef.selection().get();
		// A negative index means no row is selected. Cancelling throws even when a row was
		// selected.
		if (!ok || selection == null || selection < 0)
		{
			throw new NoInstanceAvailableException("User made no selection.");
		}
		// The value comes from the reference rather than from indexing the list here.
		return listRef.selectedValue().get();
	}
}
