package org.tornetro.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers
 */
public class StringUtilities
{
	/**
	 * The reluctant first group lets the second take every trailing digit: "Target 12" splits into
	 * "Target " and "12".
	 */
	private static final Pattern TRAILING_NUMBER = Pattern.compile("^(.*?)(\\d+)$");

	private StringUtilities()
	{
	}

	/**
	 * @param s text
	 * @return text with all white space removed
	 */
	public static String stripWhiteSpace(String s)
	{
		// A null s throws NullPointerException.
		return s.replaceAll("\\s", "");
	}

	/**
	 * Read the whole of a stream, as UTF-8 text, and close it
	 * 
	 * @param stream stream to read
	 * @return text of the stream
	 * @throws IOException if the stream is null or cannot be read
	 */
	public static String stringFromStream(InputStream stream) throws IOException
	{
		if (stream == null) throw new IOException("No stream to read");
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = stream.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		finally
		{
			// Closed even when reading fails.
			stream.close();
		}
	}

	/**
	 * Join the string forms of items with a separator, broken into lines of
	 * limited length, and cut short with "..." after a maximum number of lines
	 * 
	 * @param items items to list
	 * @param separator separator between items
	 * @param bracketed if true, the list is enclosed in square brackets
	 * @param lineLength a new line is started before an item that would take the line past this length
	 * @param maxLines maximum number of lines
	 * @return text listing the items
	 */
	public static String iterateToString(Iterable<?> items, String separator, boolean bracketed,
			int lineLength, int maxLines)
	{
		StringBuilder all = new StringBuilder(bracketed ? "[" : "");
		StringBuilder line = new StringBuilder();
		// Counts the line being built, so it starts at 1 even with no items.
		int lines = 1;
		Iterator<?> it = items.iterator();
		while (it.hasNext())
		{
			// The separator goes only after items that have a successor, so the last item has
			// none.
			String item = String.valueOf(it.next()) + (it.hasNext() ? separator : "");
			// The non-empty check puts an item longer than lineLength alone on a line, never after
			// an empty one.
			if (line.length() > 0 && line.length() + item.length() > lineLength)
			{
				if (lines == maxLines)
				{
					// At the line limit, "..." ends the last line and later items are dropped.
					// That line may then run past lineLength.
					line.append("...");
					break;
				}
				all.append(line).append('\n');
				line.setLength(0);
				lines++;
			}
			line.append(item);
		}
		all.append(line);
		if (bracketed) all.append(']');
		return all.toString();
	}

	/**
	 * Increment the number at the end of a name, or add " 2" to a name without one,
	 * e.g. "Target 1" gives "Target 2" and "Target" gives "Target 2"
	 * 
	 * @param name name
	 * @return incremented name
	 */
	public static String incrementName(String name)
	{
		Matcher m = TRAILING_NUMBER.matcher(name);
		if (m.matches())
		{
			// BigInteger handles digit runs too long for long. Leading zeros are lost: "v007"
			// gives "v8", and "x99" gives "x100".
			return m.group(1) + new java.math.BigInteger(m.group(2)).add(java.math.BigInteger.ONE);
		}
		return name + " 2";
	}
}
