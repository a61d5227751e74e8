package org.tornetro.util;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.set.impl.SetPropDefault;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.MultiSelectionListTableView;

/**
 * {@link Source} asking the user to select any number of elements of a list,
 * in a modal dialog showing the list as a table
 *
 * @param <T> element type
 */
public class ListMultiSelectionSource<T> extends SelectionDialog implements Source<List<T>>
{
	private final Prop<CList<T>> list;

	/**
	 * Indexes of selected rows in the list, set through the table view.
	 */
	private final SetPropDefault<Integer> selection = SetPropDefault.create(Integer.class, "selection");

	/**
	 * @param owner window from which the dialog originates, or null
	 * @param title title of the dialog
	 * @param list elements to select from
	 * @param itemClass element class
	 * @param rowView gives the table row of an element
	 * @param showHeader true to show the table header
	 */
	public ListMultiSelectionSource(Frame owner, String title, Prop<CList<T>> list, Class<T> itemClass,
			TableRowView<T> rowView, boolean showHeader)
	{
		super(owner, title, null);
		this.list = list;
		ListTableModel<T> model = new ListTableModel<T>(ReferenceDefault.create(list), rowView);
		MultiSelectionListTableView<T> view = new MultiSelectionListTableView<T>(model, selection);
		setCentre(addTable(view.getComponent(), showHeader));
	}

	/**
	 * @return the elements the user selected, in list order
	 * @throws NoInstanceAvailableException if the user cancelled or selected nothing
	 */
	@Override
	public List<T> get() throws NoInstanceAvailableException
	{
		boolean ok = showDialog();
		// Cancelling and selecting no rows are treated the same: both throw.
		if (!ok || selection.get() == null || selection.get().isEmpty())
		{
			throw new NoInstanceAvailableException("User made no selection.");
		}
		// The list is read after the dialog closes, so the indexes are applied to its current
		// value.
		List<T> elements = list.get();
		List<T> selected = new ArrayList<T>();
		// The TreeSet sorts the indexes ascending, so the result follows list order whatever order
		// the selection set holds.
		for (Integer i : new TreeSet<Integer>(selection.get()))
		{
			// Indexes outside the current list are skipped, so the result may be shorter than the
			// selection.
			if (i >= 0 && i < elements.size()) selected.add(elements.get(i));
		}
		return selected;
	}
}
