package org.tornetro.view.list.impl;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;
import org.tornetro.view.impl.CompositeViewHelper;
import org.tornetro.view.list.impl.ListButtonsViewFactory.ButtonsViewLayout;
import org.tornetro.view.table.TableView;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.impl.SingleSelectionListTableView;

/**
 * A table of a list with a selection, above buttons that add, remove and move
 * its elements.
 * 
 * @param <T> type of element
 */
public class ListEditView<T> implements TableView {

	private final ListAndSelectionAndValueReference<T> reference;

	private final SingleSelectionListTableView<T> table;

	private final CompositeViewHelper helper;

	private final JPanel panel = new JPanel(new BorderLayout());

	/**
	 * The buttons view is always built and kept in the helper, even when showButtons is false and
	 * it is never shown.
	 */
	private ListEditView(ListAndSelectionAndValueReference<T> reference, TableRowView<? super T> rowView,
		Source<? extends List<? extends T>> source, boolean moveButtons, Prop<Boolean> locked, boolean showButtons) {
		this.reference = reference;
		table = new SingleSelectionListTableView<T>(reference, rowView);
		// The buttons edit the same reference as the table, so their changes show in the table.
		JView buttons = ListButtonsViewFactory.makeListView(reference, source, null, moveButtons,
			ButtonsViewLayout.HORIZONTAL, locked, null);
		// Cancel, commit, isEditing, update and dispose all go through this helper to both the
		// table and the buttons.
		helper = new CompositeViewHelper(Arrays.asList(table, buttons));
		panel.setOpaque(false);
		// The scroll pane lets a long list scroll inside the panel.
		panel.add(new JScrollPane(table.getComponent()), BorderLayout.CENTER);
		// Without buttons, the table alone fills the panel.
		if (showButtons) {
			panel.add(buttons.getComponent(), BorderLayout.SOUTH);
		}
	}

	/**
	 * @param reference list and selection
	 * @param clazz class of the elements
	 * @param rowView columns of each element
	 * @param source new elements, or null for no add button
	 * @param moveButtons whether to add buttons moving the selected element
	 * @return the view
	 */
	public static <T> ListEditView<T> create(ListAndSelectionAndValueReference<T> reference, Class<T> clazz,
		TableRowView<? super T> rowView, Source<? extends T> source, boolean moveButtons) {
		return create(reference, clazz, rowView, source, moveButtons, null);
	}

	/**
	 * @param reference list and selection
	 * @param clazz class of the elements
	 * @param rowView columns of each element
	 * @param source new elements, or null for no add button
	 * @param moveButtons whether to add buttons moving the selected element
	 * @param locked disables the buttons while it holds true; may be null
	 * @return the view
	 */
	public static <T> ListEditView<T> create(ListAndSelectionAndValueReference<T> reference, Class<T> clazz,
		TableRowView<? super T> rowView, final Source<? extends T> source, boolean moveButtons, Prop<Boolean> locked) {
		// A source of single elements becomes a source of one-element lists, so both kinds of
		// factory share one constructor. A null source stays null, which means no add button.
		return new ListEditView<T>(reference, rowView, source == null ? null : new Source<List<T>>() {
			@Override
			public List<T> get() throws NoInstanceAvailableException {
				// A NoInstanceAvailableException from the element source passes through unchanged.
				return Collections.<T> singletonList(source.get());
			}
		}, moveButtons, locked, true);
	}

	/**
	 * @param reference list and selection
	 * @param clazz class of the elements
	 * @param rowView columns of each element
	 * @param source lists of new elements, or null for no add button
	 * @param moveButtons whether to add buttons moving the selected element
	 * @param locked disables the buttons while it holds true; may be null
	 * @return the view
	 */
	public static <T> ListEditView<T> createWithListSource(ListAndSelectionAndValueReference<T> reference,
		Class<T> clazz, TableRowView<? super T> rowView, Source<? extends List<? extends T>> source,
		boolean moveButtons, Prop<Boolean> locked) {
		return createWithListSource(reference, clazz, rowView, source, moveButtons, locked, true);
	}

	/**
	 * @param reference list and selection
	 * @param clazz class of the elements
	 * @param rowView columns of each element
	 * @param source lists of new elements, or null for no add button
	 * @param moveButtons whether to add buttons moving the selected element
	 * @param locked disables the buttons while it holds true; may be null
	 * @param showButtons false to show the table alone
	 * @return the view
	 */
	public static <T> ListEditView<T> createWithListSource(ListAndSelectionAndValueReference<T> reference,
		Class<T> clazz, TableRowView<? super T> rowView, Source<? extends List<? extends T>> source,
		boolean moveButtons, Prop<Boolean> locked, boolean showButtons) {
		return new ListEditView<T>(reference, rowView, source, moveButtons, locked, showButtons);
	}

	/**
	 * @return the list and selection edited
	 */
	public ListAndSelectionAndValueReference<T> getReference() {
		return reference;
	}

	/**
	 * @return reference to the element selected
	 */
	public Reference<T> referenceToSelected() {
		// Reads and writes go to whichever element is selected at the time.
		return ReferenceDefault.create(reference.selectedValue());
	}

	/**
	 * @return the table
	 */
	public SingleSelectionListTableView<T> getTableView() {
		return table;
	}

	@Override
	public void setDefaultRenderer(Class<?> columnClass, TableCellRenderer renderer) {
		table.setDefaultRenderer(columnClass, renderer);
	}

	/**
	 * @param columnClass class of cell values
	 * @param editor editor of cells of that class
	 */
	public void setDefaultEditor(Class<?> columnClass, TableCellEditor editor) {
		table.setDefaultEditor(columnClass, editor);
	}

	/**
	 * @param height height of every row in pixels
	 */
	public void setRowHeight(int height) {
		table.setRowHeight(height);
	}

	/** Show the table without column headers */
	public void removeHeader() {
		table.removeHeader();
	}

	@Override
	public JComponent getComponent() {
		return panel;
	}

	@Override
	public boolean selfNaming() {
		// The panel carries no label of its own.
		return false;
	}

	@Override
	public Format format() {
		return Format.LARGE;
	}

	@Override
	public void cancel() {
		helper.cancel();
	}

	@Override
	public void commit() throws CompletionException {
		// A CompletionException from either the table or the buttons reaches the caller.
		helper.commit();
	}

	@Override
	public boolean isEditing() {
		return helper.isEditing();
	}

	@Override
	public void update() {
		helper.update();
	}

	@Override
	public void dispose() {
		helper.dispose();
	}
}
