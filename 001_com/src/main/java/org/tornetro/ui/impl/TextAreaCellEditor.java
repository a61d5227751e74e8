package org.tornetro.ui.impl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor for (multi-line) text such as notes: a double click opens a dialog with a text
 * area, and OK there sets the cell to the text.
 */
public class TextAreaCellEditor extends AbstractCellEditor implements TableCellEditor
{
	private static final long serialVersionUID = 1L;

	private final String title;

	private final JLabel label = new JLabel();

	private final JTextArea textArea = new JTextArea(8, 40);

	/**
	 * @param title title of the editing dialog
	 */
	public TextAreaCellEditor(String title)
	{
		this.title = title;
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
	}

	@Override
	public boolean isCellEditable(EventObject e)
	{
		// Only mouse events need a double click; key presses and editCellAt calls without an event
		// start editing at once.
		return !(e instanceof MouseEvent) || ((MouseEvent) e).getClickCount() >= 2;
	}

	@Override
	public Object getCellEditorValue()
	{
		return textArea.getText();
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table, Object value,
			boolean isSelected, int row, int column)
	{
		// A null value is shown and edited as empty text.
		final String text = value == null ? "" : value.toString();
		label.setText(text);
		textArea.setText(text);
		// The dialog opens once the table has put this editor in place
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				edit(table);
			}
		});
		// The label only occupies the cell, showing the old text, while the dialog edits.
		return label;
	}

	private void edit(JTable table)
	{
		// The one text area is reused for every edit, and getCellEditorValue reads it after OK. It
		// is wrapped in a new scroll pane each time, which takes it from the previous one.
		JScrollPane scroll = new JScrollPane(textArea);
		scroll.setPreferredSize(new Dimension(400, 200));
		OKCancelDialog dialog = new OKCancelDialog(scroll, table, title,
				UIManager.getString("OptionPane.okButtonText"),
				UIManager.getString("OptionPane.cancelButtonText"));
		dialog.displayDialog();
		dialog.dispose();
		// Editing is always ended here, one way or the other, so the table never stays in editing
		// mode. Cancel leaves the cell's value unchanged.
		if (dialog.lastClickWasOK())
		{
			stopCellEditing();
		}
		else
		{
			cancelCellEditing();
		}
	}
}
