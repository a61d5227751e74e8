package org.tornetro.ui.table;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.io.StringWriter;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Copies the selected rows of a table (all rows when none is selected), with the headers, to
 * the clipboard as tab-separated text made by a {@link TableExporter}, ready to paste into a
 * spreadsheet.
 */
public class TableExportTransferHandler extends TransferHandler
{
	private static final long serialVersionUID = 1L;

	private final TableExporter exporter;

	/**
	 * Made only through createAndAttach, so every handler belongs to a table.
	 */
	private TableExportTransferHandler(TableExporter exporter)
	{
		this.exporter = exporter;
	}

	/**
	 * Make a handler and make it the table's, so that the table's copy action (and keys) use it
	 * @param table the table
	 * @param exporter exporter making the text
	 * @return the handler
	 */
	public static TableExportTransferHandler createAndAttach(JTable table, TableExporter exporter)
	{
		TableExportTransferHandler handler = new TableExportTransferHandler(exporter);
		table.setTransferHandler(handler);
		return handler;
	}

	@Override
	public int getSourceActions(JComponent c)
	{
		// Copy only: no cut or move, so exporting never removes rows.
		return COPY;
	}

	@Override
	protected Transferable createTransferable(JComponent c)
	{
		JTable table = (JTable) c;
		// View indices, as exportRows takes them; an empty selection becomes null, meaning all
		// rows.
		int[] rows = table.getSelectedRows();
		StringWriter text = new StringWriter();
		try
		{
			// The tab applies only to an exporter without a locale; otherwise the locale's
			// separator is used. A null filter keeps every column.
			exporter.exportRows(table, rows.length == 0 ? null : rows, text, '\t', null);
		}
		catch (IOException e)
		{
			// A StringWriter does not fail
			throw new IllegalStateException(e);
		}
		return new StringSelection(text.toString());
	}
}
