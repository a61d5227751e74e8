package org.tornetro.ui.table;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JTable;

import org.tornetro.io.tables.TableExportableValue;
import org.tornetro.transformer.Transformer;

/**
 * Exports the cells of a {@link JTable}, as shown (column order, sorting and filtering), as CSV
 * text through a {@link LocalizedCSVTabulatorTarget}. A column whose class a user
 * {@link ValueExporter} exports becomes that exporter's columns, named "column name [exporter's
 * name]" (e.g. "Sample [Name]", as the sample readers take them). Other cells give the text of
 * {@link TableExportableValue}s, or their plain text; null gives an empty cell. A column filter is
 * given each header as written in quotes (e.g. "\"Pos.\"", "\"Type [Control]\"").
 */
public class TableExporter
{
	private final Locale locale;

	private final List<ValueExporter> userExporters = new ArrayList<ValueExporter>();

	/**
	 * @param locale locale giving separator and decimal mark, or null for plain CSV with the
	 *        separator given on export
	 */
	public TableExporter(Locale locale)
	{
		this.locale = locale;
	}

	/**
	 * @param exporter exporter for columns of its class; the first added that fits a column is used
	 */
	public void addUserExporter(ValueExporter exporter)
	{
		userExporters.add(exporter);
	}

	/**
	 * Write all rows of a table with their headers
	 * @param table the table
	 * @param writer where to write, left open
	 * @param separator separator of the cells of a row, when this exporter has no locale
	 * @param columnFilter gives true for the quoted headers of the columns to write
	 * @throws IOException if writing fails
	 */
	public void exportTable(JTable table, Writer writer, char separator,
			Transformer<String, Boolean> columnFilter) throws IOException
	{
		exportRows(table, null, writer, separator, columnFilter);
	}

	/**
	 * Write some rows of a table with their headers
	 * @param table the table
	 * @param rows view indices of the rows, or null for all
	 * @param writer where to write, left open
	 * @param separator separator of the cells of a row, when this exporter has no locale
	 * @param columnFilter gives true for the quoted headers of the columns to write, or null for all
	 * @throws IOException if writing fails
	 */
	void exportRows(JTable table, int[] rows, Writer writer, char separator,
			Transformer<String, Boolean> columnFilter) throws IOException
	{
		if (rows == null)
		{
			// All rows in view order, so sorting and filtering are as shown.
			rows = new int[table.getRowCount()];
			for (int i = 0; i < rows.length; i++)
			{
				rows[i] = i;
			}
		}
		// Without a locale, the separator given is used and cells are written as they are. With a
		// locale, the locale's separator and decimal mark are used, and the separator argument is
		// unused.
		LocalizedCSVTabulatorTarget target = locale == null ? new LocalizedCSVTabulatorTarget(separator)
				: new LocalizedCSVTabulatorTarget(locale);
		// x counts only the columns written, so the target's columns stay contiguous when the
		// filter drops some. Headers go to row 0 and cells to rows 1 and up.
		int x = 0;
		for (int c = 0; c < table.getColumnCount(); c++)
		{
			String name = table.getColumnName(c);
			ValueExporter exporter = exporterFor(table.getColumnClass(c));
			if (exporter == null)
			{
				if (!accepts(columnFilter, name))
				{
					continue;
				}
				target.addHeader(x, 0, null, name);
				for (int r = 0; r < rows.length; r++)
				{
					target.addCell(x, r + 1, null, text(table.getValueAt(rows[r], c)));
				}
				x++;
			}
			else
			{
				List<String> parts = exporter.names();
				// Each value is exported once for all its parts, before the filter is asked about
				// the parts, even if every part is then dropped.
				List<List<String>> texts = new ArrayList<List<String>>(rows.length);
				for (int r = 0; r < rows.length; r++)
				{
					texts.add(exporter.export(table.getValueAt(rows[r], c)));
				}
				for (int i = 0; i < parts.size(); i++)
				{
					// A column "Sample" exported with the names "Name" and "Id" gives "Sample
					// [Name]" and "Sample [Id]".
					String header = name + " [" + parts.get(i) + "]";
					if (!accepts(columnFilter, header))
					{
						continue;
					}
					target.addHeader(x, 0, null, header);
					for (int r = 0; r < rows.length; r++)
					{
						// Requires the exporter to give one text per name, that is, as many
						// transformers as names; otherwise this throws IndexOutOfBoundsException.
						target.addCell(x, r + 1, null, texts.get(r).get(i));
					}
					x++;
				}
			}
		}
		target.write(writer);
	}

	/** Whether the filter takes a header, given to it in quotes as it is written */
	private static boolean accepts(Transformer<String, Boolean> columnFilter, String header)
	{
		// A null filter accepts everything. A filter result of false or null rejects the column.
		// The header is passed quoted, for example Pos. as "\"Pos.\"".
		return columnFilter == null || Boolean.TRUE.equals(columnFilter.transform("\"" + header + "\""));
	}

	private ValueExporter exporterFor(Class<?> columnClass)
	{
		// The first exporter added whose type fits wins, so an exporter for a subclass must be
		// added before one for its superclass.
		for (ValueExporter e : userExporters)
		{
			if (e.exports(columnClass))
			{
				return e;
			}
		}
		return null;
	}

	private static String text(Object value)
	{
		if (value == null)
		{
			return "";
		}
		// The table text of a TableExportableValue takes precedence over its toString.
		if (value instanceof TableExportableValue)
		{
			return ((TableExportableValue) value).toTableString();
		}
		return value.toString();
	}
}
