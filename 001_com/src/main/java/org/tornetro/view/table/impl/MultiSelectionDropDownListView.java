package org.tornetro.view.table.impl;

import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.MultiSelectionReference;
import org.tornetro.view.table.TableRowView;

/**
 * A button showing a label of the elements selected in a list, which drops
 * down a table of the list to select any number of them.
 * 
 * @param <T> type of element
 */
public class MultiSelectionDropDownListView<T> extends DropDownViewBase {

	private final MultiSelectionReference<T> reference;

	private final Prop<String> label;

	/**
	 * @param clazz class of the elements
	 * @param reference list and selection
	 * @param rowView columns of each element
	 * @param width width of the table
	 * @param height height of the table
	 * @param sortable whether the user may sort the rows by a column
	 * @param label text of the button
	 * @param description tool tip of the button
	 */
	public MultiSelectionDropDownListView(Class<T> clazz, MultiSelectionReference<T> reference,
		TableRowView<? super T> rowView, int width, int height, boolean sortable, Prop<String> label,
		String description) {
		// The table's selection is the reference's selection, with no column layout.
		super(new MultiSelectionListTableView<T>(new ListTableModel<T>(reference.value(), rowView),
			reference.selection(), null, sortable), width, height, label);
		this.reference = reference;
		this.label = label;
		button.setToolTipText(description);
		// Sets the button text when the view is built.
		update();
	}

	/**
	 * @return the list and selection
	 */
	public MultiSelectionReference<T> reference() {
		return reference;
	}

	@Override
	public void update() {
		// Without a label, the button text is left as it is.
		if (label != null) {
			button.setText(label.get());
		}
	}
}
