package org.tornetro.io.tables;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Icon;

/**
 * A {@link TabulatorTarget} writing each table as a LaTeX longtable, followed by the notes. Icons
 * are written as PDF files (in the given directory) included by name.
 */
public class LaTeXTabulatorTarget implements TabulatorTarget
{
	private final int pageWidth;
	private final File tempDirectory;
	private final List<SingleTableLaTeXTabulatorTarget> tables = new ArrayList<SingleTableLaTeXTabulatorTarget>();
	private final Map<Integer, String> notes = new TreeMap<Integer, String>();
	/** Table receiving cells, null until the first cell after a new table */
	private SingleTableLaTeXTabulatorTarget current = null;

	/**
	 * @param pageWidth width of the page, in the units of the cell positions
	 * @param tempDirectory directory for the icon PDF files; if null they are deleted on exit
	 */
	public LaTeXTabulatorTarget(int pageWidth, File tempDirectory)
	{
		this.pageWidth = pageWidth;
		this.tempDirectory = tempDirectory;
	}

	/**
	 * @param o plain text, or an object giving it
	 * @return the text with the LaTeX special characters escaped
	 */
	public static String escapeLaTeX(Object o)
	{
		StringBuilder sb = new StringBuilder();
		// String.valueOf turns a null argument into the text "null", so null is written as that
		// word.
		for (char c : String.valueOf(o).toCharArray())
		{
			switch (c)
			{
			// A backslash becomes a command because "\\" in LaTeX is a line break, not a
			// backslash.
			case '\\': sb.append("\\textbackslash{}"); break;
			case '&': case '%': case '$': case '#': case '_': case '{': case '}': sb.append('\\').append(c); break;
			// Tilde and caret need text commands because "\~" and "\^" are accents applied to the
			// next character.
			case '~': sb.append("\\textasciitilde{}"); break;
			case '^': sb.append("\\textasciicircum{}"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Tables are made lazily, on the first cell after newTable. Several newTable calls in a row,
	 * or one before any cell, therefore add no empty table.
	 */
	private SingleTableLaTeXTabulatorTarget current()
	{
		if (current == null)
		{
			current = new SingleTableLaTeXTabulatorTarget(pageWidth, tempDirectory);
			tables.add(current);
		}
		return current;
	}

	@Override
	public void addHeader(int x, int y, Icon icon, String text)
	{
		current().addHeader(x, y, icon, text);
	}

	@Override
	public void addCell(int x, int y, Icon icon, String text)
	{
		current().addCell(x, y, icon, text);
	}

	@Override
	public void newTable()
	{
		current = null;
	}

	@Override
	public void addNote(int number, String note)
	{
		// A number given again replaces its earlier note. The TreeMap writes notes in ascending
		// number, whatever order they were added in.
		notes.put(number, note);
	}

	/**
	 * @return the LaTeX of the tables and notes
	 */
	public String toLaTeX()
	{
		StringBuilder txt = new StringBuilder();
		for (SingleTableLaTeXTabulatorTarget table : tables)
		{
			txt.append(table.toLaTeX());
		}
		if (!notes.isEmpty())
		{
			// The heading is written only when there is at least one note.
			txt.append("\\noindent Notes\\\\\n");
			for (Map.Entry<Integer, String> note : notes.entrySet())
			{
				txt.append("(").append(note.getKey()).append(") ").append(note.getValue()).append("\\\\\n");
			}
		}
		return txt.toString();
	}
}
