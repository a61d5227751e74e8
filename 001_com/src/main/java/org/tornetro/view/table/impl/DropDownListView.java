package org.tornetro.view.table.impl;

import java.awt.Component;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.view.table.TableRowView;

/**
 * A button showing the selected element of a list, which drops down a table of
 * the list to select another.
 * 
 * @param <T> type of element
 */
public class DropDownListView<T> extends DropDownViewBase {

	private final ListAndSelectionAndValueReference<T> reference;

	private final SingleSelectionListTableView<T> table;

	private final Class<T> clazz;

	/**
	 * @param clazz class of the elements
	 * @param list the list
	 * @param rowView columns of each element
	 * @param width width of the table
	 * @param height height of the table
	 * @param sortable whether the user may sort the rows by a column
	 */
	public DropDownListView(Class<T> clazz, Prop<? extends List<T>> list, TableRowView<? super T> rowView, int width,
		int height, boolean sortable) {
		// Wraps the list in a reference that holds both the list and the selection.
		this(clazz, new ListAndSelectionAndValueReferenceDefault<T>(clazz, list), rowView, width, height, sortable);
	}

	private DropDownListView(Class<T> clazz, ListAndSelectionAndValueReference<T> reference,
		TableRowView<? super T> rowView, int width, int height, boolean sortable) {
		// The table is built on the same reference whose selected value the button follows.
		this(clazz, reference, new SingleSelectionListTableView<T>(reference, rowView, null, sortable, false, "", 0),
			width, height);
	}

	private DropDownListView(Class<T> clazz, ListAndSelectionAndValueReference<T> reference,
		SingleSelectionListTableView<T> table, int width, int height) {
		// The button follows the selected value, so update runs when the selection changes.
		super(table, width, height, reference.selectedValue());
		this.clazz = clazz;
		this.reference = reference;
		this.table = table;
		// Runs once the fields are set, since an update during the super constructor returns
		// early.
		update();
	}

	/**
	 * @return the list and selection
	 */
	public ListAndSelectionAndValueReference<T> reference() {
		return reference;
	}

	/** Show the selected element in the button, as the table renders it */
	@Override
	public void update() {
		// The super constructor runs before these fields are assigned, so an update from it does
		// nothing.
		if (table == null) {
			return;
		}
		// Closes the drop-down on every change of selection, so choosing a row closes it.
		popup.setVisible(false);
		T value = reference.selectedValue().get();
		JTable t = table.getComponent();
		// Nothing selected shows an empty button; the renderers are for elements only
		Component c = value == null ? null
			: t.getDefaultRenderer(clazz).getTableCellRendererComponent(t, value, false, false, 0, 0);
		// A DefaultTableCellRenderer is a JLabel, so its text and icon are copied. Other
		// components fall back to toString.
		if (c instanceof JLabel) {
			button.setText(((JLabel) c).getText());
			button.setIcon(((JLabel) c).getIcon());
		} else {
			button.setText(value == null ? "" : value.toString());
			button.setIcon(null);
		}
	}
}
