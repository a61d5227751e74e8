package org.tornetro.util;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.impl.SingleSelectionListTableView;

/**
 * {@link Source} asking the user to select one element of a list, in a modal
 * dialog with a tab for each class of elements (as a {@link ListClassifier}
 * sorts them), each showing its elements as a table
 *
 * @param <T> element type
 */
public class TabbedListSelectionSource<T> extends SelectionDialog implements Source<T>
{
	private final JTabbedPane tabs = new JTabbedPane();

	/** List and selection of each tab */
	private final List<ListAndSelectionAndValueReference<T>> tabRefs =
		new ArrayList<ListAndSelectionAndValueReference<T>>();

	/**
	 * @param owner window from which the dialog originates, or null
	 * @param title title of the dialog
	 * @param list elements to select from
	 * @param itemClass element class
	 * @param rowView gives the table row of an element
	 * @param showHeader true to show the table headers
	 * @param otherComponent component shown under the tabs, or null
	 * @param classifier gives the tab of each element
	 * @param layout column layout of the tables, or null for all columns
	 */
	public TabbedListSelectionSource(Frame owner, String title, final Prop<CList<T>> list, Class<T> itemClass,
			TableRowView<? super T> rowView, boolean showHeader, JComponent otherComponent,
			final ListClassifier<T> classifier, ColumnLayout layout)
	{
		super(owner, title, null);
		for (int i = 0; i < classifier.nClassifiers(); i++)
		{
			// Final copy of i, needed by the anonymous Source below.
			final int tab = i;
			// Each tab's list is calculated again from the whole list whenever the list changes.
			Prop<CList<T>> tabList = Props.calculatedListOn(itemClass, "tab" + i, list).returning(new Source<List<T>>()
			{
				@Override
				public List<T> get()
				{
					List<T> elements = new ArrayList<T>();
					CList<T> all = list.get();
					// A null list leaves every tab empty.
					if (all == null) return elements;
					for (T element : all)
					{
						// An element whose classifier value matches no tab index appears in no
						// tab.
						if (classifier.classifier(element) == tab) elements.add(element);
					}
					return elements;
				}
			});
			ListAndSelectionAndValueReference<T> ref = new ListAndSelectionAndValueReferenceDefault<T>(itemClass, tabList);
			// tabRefs is in the same order as the tabs, so the selected tab index picks its own
			// list and selection.
			tabRefs.add(ref);
			SingleSelectionListTableView<T> view =
				new SingleSelectionListTableView<T>(ref, rowView, layout, false, false, "", 0);
			// addTable gives each tab's table the ENTER and double click handling of the dialog.
			tabs.addTab(classifier.classifierName(i), classifier.classifierIcon(i), addTable(view.getComponent(), showHeader));
		}
		setCentre(tabs);
		if (otherComponent != null) panel.add(otherComponent, BorderLayout.SOUTH);
	}

	/**
	 * @return the element the user selected in the tab shown
	 * @throws NoInstanceAvailableException if the user cancelled or selected nothing
	 */
	@Override
	public T get() throws NoInstanceAvailableException
	{
		boolean ok = showDialog();
		// Only the tab shown counts; a selection left in another tab is ignored.
		int tab = tabs.getSelectedIndex();
		if (ok && tab >= 0)
		{
			ListAndSelectionAndValueReference<T> ref = tabRefs.get(tab);
			Integer selection = ref.selection().get();
			// A null or negative selection means nothing is selected.
			if (selection != null && selection >= 0) return ref.selectedValue().get();
		}
		// Cancelling and accepting with nothing selected both end here.
		throw new NoInstanceAvailableException("User made no selection.");
	}
}
