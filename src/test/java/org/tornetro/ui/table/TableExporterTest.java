/*
 * Exports a small table to a string and compares the text. The cases are comma separation with
 * quoting, a locale's separator and decimal mark, a column filter, a value exporter that splits
 * one column into parts, and a tab-separated copy of the selected rows.
 */
package org.tornetro.ui.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tornetro.io.tables.TableExportSaver;
import org.tornetro.transformer.Transformer;

class TableExporterTest {

	private static JTable table() {
		DefaultTableModel model = new DefaultTableModel(new Object[][] {
				{"a, b", 1.5},
				{"say \"hi\"", 2},
				{"1.2.3", null}},
				new Object[] {"Name", "Value"});
		return new JTable(model);
	}

	private static String export(TableExporter exporter, JTable table) throws Exception {
		StringWriter out = new StringWriter();
		// A filter that accepts every name keeps all columns.
		exporter.exportTable(table, out, ',', name -> true);
		return out.toString();
	}

	@Test
	void csvHasTheCellsSeparatedAndQuoted() throws Exception {
		// "a, b" and the cell with quotes are quoted, with inner quotes doubled, while "1.2.3" is
		// not. The null cell gives an empty last field.
		assertEquals("Name,Value\n\"a, b\",1.5\n\"say \"\"hi\"\"\",2\n1.2.3,\n",
				export(new TableExporter(null), table()));
	}

	@Test
	void localizedCsvUsesTheLocalesSeparatorAndDecimalMark() throws Exception {
		// With Locale.GERMANY, ';' replaces the ',' passed in, so "a, b" needs no quotes, and 1.5
		// is written 1,5.
		assertEquals("Name;Value\na, b;1,5\n\"say \"\"hi\"\"\";2\n1.2.3;\n",
				export(new TableExporter(Locale.GERMANY), table()));
	}

	@Test
	void columnFilterLeavesColumnsOut() throws Exception {
		StringWriter out = new StringWriter();
		// The filter receives header names with their quotes, so it compares against the quoted
		// "Name".
		new TableExporter(null).exportTable(table(), out, ',', name -> !name.equals("\"Name\""));
		assertEquals("Value\n1.5\n2\n\n", out.toString());
	}

	/** As the sample readers and the sample CSV filters take them: "P [x]", quoted to the filter */
	@Test
	void valueExporterSplitsItsColumnIntoBracketedParts() throws Exception {
		DefaultTableModel model = new DefaultTableModel(new Object[][] {{new Point(3, 4)}},
				new Object[] {"P"}) {
			@Override
			public Class<?> getColumnClass(int column) {
				return Point.class;
			}
		};
		Transformer<Object, String> x = p -> "" + ((Point) p).x;
		Transformer<Object, String> y = p -> "" + ((Point) p).y;
		TableExporter exporter = new TableExporter(null);
		exporter.addUserExporter(new ValueExporter(Point.class, Arrays.asList(x, y), "x", "y"));
		// Each transformer gives one column, headed by the column name with its part name in
		// brackets.
		assertEquals("P [x],P [y]\n3,4\n", export(exporter, new JTable(model)));
		StringWriter out = new StringWriter();
		exporter.exportTable(new JTable(model), out, ',', name -> !name.equals("\"P [x]\""));
		assertEquals("P [y]\n4\n", out.toString());
	}

	@Test
	void copyGivesTheSelectedRowsTabSeparated() throws Exception {
		JTable table = table();
		TableExportTransferHandler handler = TableExportTransferHandler.createAndAttach(table,
				new TableExporter(null));
		table.setRowSelectionInterval(1, 2);
		Object text = handler.createTransferable(table).getTransferData(DataFlavor.stringFlavor);
		// The copy has the header line, then rows 1 and 2 joined by tabs.
		assertEquals("Name\tValue\n\"say \"\"hi\"\"\"\t2\n1.2.3\t\n", text);
	}
}
