package org.tornetro.view.table.impl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.table.TableCellRenderer;

import org.tornetro.properties.change.Changeable;
import org.tornetro.view.CompletionException;
import org.tornetro.view.impl.ChangeableView;
import org.tornetro.view.table.TableView;

/**
 * Base of the views showing a button that drops down a table to select from.
 */
abstract class DropDownViewBase extends ChangeableView implements TableView {

	/** The button */
	protected final JButton button = new JButton();

	/** The popup holding the table */
	protected final JPopupMenu popup = new JPopupMenu();

	private final TableViewBase table;

	/**
	 * @param table table dropped down
	 * @param width width of the table
	 * @param height height of the table
	 * @param shown changeables whose changes change the button
	 */
	DropDownViewBase(TableViewBase table, int width, int height, Changeable... shown) {
		this.table = table;
		// The table sits in a scroll pane of the given size inside the popup.
		JScrollPane scroll = new JScrollPane(table.getComponent());
		scroll.setPreferredSize(new Dimension(width, height));
		popup.setLayout(new BorderLayout());
		popup.add(scroll, BorderLayout.CENTER);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Opens the popup just below the button, at its left edge.
				popup.show(button, 0, button.getHeight());
			}
		});
		// Runs before subclass fields are assigned. DropDownListView.update returns early while
		// its table is null.
		follow(shown);
	}

	@Override
	public void setDefaultRenderer(Class<?> columnClass, TableCellRenderer renderer) {
		table.setDefaultRenderer(columnClass, renderer);
		// Redraws the button with the new renderer.
		update();
	}

	@Override
	public JComponent getComponent() {
		return button;
	}

	@Override
	public void cancel() {
		table.cancel();
	}

	@Override
	public void commit() throws CompletionException {
		table.commit();
	}

	@Override
	public boolean isEditing() {
		return table.isEditing();
	}

	@Override
	public void dispose() {
		// Stops following this view's changeables first, then disposes the table.
		super.dispose();
		table.dispose();
	}
}
