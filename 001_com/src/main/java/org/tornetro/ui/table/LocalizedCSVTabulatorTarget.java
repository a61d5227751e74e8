package org.tornetro.ui.table;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.Icon;

import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;
import org.tornetro.io.tables.TabulatorTarget;

/**
 * {@link TabulatorTarget} collecting headers and cells, by column and row, into CSV text. With a
 * locale, cells that are plain decimal numbers get the locale's decimal mark, and the locale
 * chooses the separator ({@link #getCSVSeparator(Locale)}). Cells holding the separator, quotes
 * or line breaks are quoted. Icons are ignored; a new table follows the last after an empty
 * line, and notes follow their table as lines of their own.
 */
public class LocalizedCSVTabulatorTarget implements TabulatorTarget
{
	/**
	 * Optional sign, digits with an optional point or a leading point, and an optional exponent.
	 * Matches "1.5", "-.5", "3." and "2e10", but not "1,5" or "1.2.3". Only matching cells get the
	 * locale's mark.
	 */
	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

	/** Row key of the headers, before every row */
	private static final int HEADER_ROW = Integer.MIN_VALUE;

	private final char separator;

	private final Character decimalSeparator;

	/** Per table, cells by row and then by column */
	private final List<TreeMap<Integer, TreeMap<Integer, String>>> tables =
			new ArrayList<TreeMap<Integer, TreeMap<Integer, String>>>();

	/** Per table, notes by number */
	private final List<TreeMap<Integer, String>> notes = new ArrayList<TreeMap<Integer, String>>();

	/**
	 * Target for a locale's CSV
	 * @param locale the locale
	 */
	public LocalizedCSVTabulatorTarget(Locale locale)
	{
		this(getCSVSeparator(locale), Character.valueOf(getDecimalSeparator(locale)));
	}

	/**
	 * Target writing cells as they are
	 * @param separator separator of the cells of a row
	 */
	public LocalizedCSVTabulatorTarget(char separator)
	{
		this(separator, null);
	}

	private LocalizedCSVTabulatorTarget(char separator, Character decimalSeparator)
	{
		this.separator = separator;
		this.decimalSeparator = decimalSeparator;
		// There is always a current table, since put and addNote write to the last one.
		newTable();
	}

	/**
	 * @param locale a locale
	 * @return ';' for locales whose decimal mark is a comma, ',' otherwise
	 */
	public static char getCSVSeparator(Locale locale)
	{
		// Comma-decimal locales separate cells with ';', so localized numbers such as "1,5" need
		// no quotes. Locale.GERMANY gives ';' and Locale.US gives ','.
		return getDecimalSeparator(locale) == ',' ? ';' : ',';
	}

	/**
	 * @param locale a locale
	 * @return the locale's decimal mark
	 */
	public static char getDecimalSeparator(Locale locale)
	{
		return DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
	}

	@Override
	public void addHeader(int column, int row, Icon icon, String text)
	{
		// The header's row is ignored, so all headers share one line, and a second header for the
		// same column replaces the first.
		put(HEADER_ROW, column, text);
	}

	@Override
	public void addCell(int column, int row, Icon icon, String text)
	{
		put(row, column, text);
	}

	@Override
	public void newTable()
	{
		tables.add(new TreeMap<Integer, TreeMap<Integer, String>>());
		notes.add(new TreeMap<Integer, String>());
	}

	@Override
	public void addNote(int number, String note)
	{
		notes.get(notes.size() - 1).put(number, note);
	}

	private void put(int row, int column, String text)
	{
		TreeMap<Integer, TreeMap<Integer, String>> table = tables.get(tables.size() - 1);
		TreeMap<Integer, String> cells = table.get(row);
		if (cells == null)
		{
			cells = new TreeMap<Integer, String>();
			table.put(row, cells);
		}
		// A second cell at the same row and column replaces the first.
		cells.put(column, text);
	}

	/**
	 * Write the tables as CSV, one line per row; a row has a cell for every column any row of
	 * its table uses
	 * @param writer where to write, left open
	 * @throws IOException if writing fails
	 */
	public void write(Writer writer) throws IOException
	{
		// The quote is '"' and lines always end in "\n", whatever the platform.
		CsvListWriter csv = new CsvListWriter(writer, new CsvPreference.Builder('"', separator, "\n").build());
		boolean first = true;
		for (int t = 0; t < tables.size(); t++)
		{
			TreeMap<Integer, TreeMap<Integer, String>> table = tables.get(t);
			// Tables with neither cells nor notes are skipped, so a trailing newTable, or the
			// table the constructor starts, adds no blank line.
			if (table.isEmpty() && notes.get(t).isEmpty())
			{
				continue;
			}
			if (!first)
			{
				// The CSV writer is flushed first, so the blank line written straight to the
				// writer follows the rows already given to it.
				csv.flush();
				writer.write("\n");
			}
			first = false;
			// The columns are the union of the columns of all the table's rows, header row
			// included. A row without a cell in a column gets null there.
			List<Integer> columns = new ArrayList<Integer>();
			for (TreeMap<Integer, String> cells : table.values())
			{
				for (Integer c : cells.keySet())
				{
					if (!columns.contains(c))
					{
						columns.add(c);
					}
				}
			}
			columns.sort(null);
			for (Map.Entry<Integer, TreeMap<Integer, String>> row : table.entrySet())
			{
				List<String> line = new ArrayList<String>(columns.size());
				for (Integer c : columns)
				{
					String text = row.getValue().get(c);
					// Headers are never localized, so a header that looks like a number keeps its
					// point.
					line.add(row.getKey() == HEADER_ROW ? text : localize(text));
				}
				csv.write(line);
			}
			for (Map.Entry<Integer, String> note : notes.get(t).entrySet())
			{
				// Each note is a line of two fields, "(number)" and the text, in order of number.
				csv.write("(" + note.getKey() + ")", note.getValue());
			}
		}
		csv.flush();
	}

	private String localize(String text)
	{
		if (decimalSeparator == null || text == null || !NUMBER.matcher(text).matches())
		{
			return text;
		}
		// Every point is replaced; "-3.25e2" becomes "-3,25e2" for a comma locale, and integers
		// stay as they are.
		return text.replace('.', decimalSeparator.charValue());
	}
}
