package org.tornetro.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import com.jgoodies.forms.factories.Borders;

import org.tornetro.ui.impl.OKCancelDialog;

/**
 * Common part of the sources that let the user select from tables in a modal
 * dialog: the dialog, and the settings of its tables
 */
abstract class SelectionDialog
{
	/**
	 * Window the dialog is centred on, may be null.
	 */
	private final Frame owner;

	private final String title;

	/** Panel shown in the dialog */
	protected final JPanel panel = new JPanel(new BorderLayout());

	/**
	 * Tables passed to addTable. The setDefault... and setRowHeight methods reach only the tables
	 * added before they are called.
	 */
	private final List<JTable> tables = new ArrayList<JTable>();

	/** Component in the centre of the panel, holding the tables */
	private JComponent centre;

	/** The dialog while it is shown */
	private OKCancelDialog dialog;

	/**
	 * @param owner window from which the dialog originates, or null
	 * @param title title of the dialog
	 * @param labelText text shown above the tables, or null
	 */
	SelectionDialog(Frame owner, String title, String labelText)
	{
		this.owner = owner;
		this.title = title;
		panel.setBorder(Borders.DIALOG_BORDER);
		if (labelText != null) panel.add(new JLabel(labelText), BorderLayout.NORTH);
	}

	/**
	 * Prepare a table for selection: ENTER is left to the dialog, and a double
	 * click accepts the dialog
	 * 
	 * @param table table
	 * @param showHeader true to show the table header
	 * @return scroll pane holding the table
	 */
	protected JScrollPane addTable(JTable table, boolean showHeader)
	{
		if (!showHeader) table.setTableHeader(null);
		// JTable binds ENTER in this map to move to the next row. Mapping it to "none" lets the
		// key reach the dialog's default button instead.
		InputMap im = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		im.put(KeyStroke.getKeyStroke("ENTER"), "none");
		im.put(KeyStroke.getKeyStroke("shift ENTER"), "none");
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// dialog is null outside showDialog, so a double click while no dialog is shown
				// does nothing.
				if (e.getClickCount() > 1 && e.getButton() == MouseEvent.BUTTON1 && dialog != null) dialog.ok();
			}
		});
		tables.add(table);
		return new JScrollPane(table);
	}

	/**
	 * @param component component holding the tables, put in the centre of the dialog
	 */
	protected void setCentre(JComponent component)
	{
		centre = component;
		panel.add(component, BorderLayout.CENTER);
	}

	/**
	 * Show the dialog and wait until it closes
	 * 
	 * @return true if the user accepted it
	 */
	protected boolean showDialog()
	{
		// A new dialog is made on each call, holding the same panel.
		dialog = new OKCancelDialog(panel, owner, title, "Select", "Cancel");
		try
		{
			dialog.displayDialog();
			return dialog.lastClickWasOK();
		}
		finally
		{
			// Cleared even if displaying throws, so a later double click cannot reach a closed
			// dialog.
			dialog = null;
		}
	}

	/**
	 * @param columnClass column class
	 * @param renderer renderer for cells of that class
	 */
	public void setDefaultRenderer(Class<?> columnClass, TableCellRenderer renderer)
	{
		for (JTable table : tables)
		{
			table.setDefaultRenderer(columnClass, renderer);
		}
	}

	/**
	 * @param columnClass column class
	 * @param editor editor for cells of that class
	 */
	public void setDefaultEditor(Class<?> columnClass, TableCellEditor editor)
	{
		for (JTable table : tables)
		{
			table.setDefaultEditor(columnClass, editor);
		}
	}

	/**
	 * @param rowHeight height of the table rows
	 */
	public void setRowHeight(int rowHeight)
	{
		for (JTable table : tables)
		{
			table.setRowHeight(rowHeight);
		}
	}

	/**
	 * @param size preferred size of the area holding the tables
	 */
	public void setPreferredSize(Dimension size)
	{
		// setCentre must have been called first; before it, centre is null.
		centre.setPreferredSize(size);
	}
}
