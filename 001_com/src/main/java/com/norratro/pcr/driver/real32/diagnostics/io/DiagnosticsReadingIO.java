/*
 * Converts a DiagnosticsReading to and from an XML node that carries a "size" attribute and a
 * child "values" element holding the numbers joined by commas. converter pairs this reader and
 * writer into one SimpleIO for DiagnosticsReading.
 */
package com.norratro.pcr.driver.real32.diagnostics.io;

import com.norratro.pcr.driver.real32.diagnostics.DiagnosticsReading;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Locale;
import java.util.Scanner;

import org.tornetro.io.ReadContext;
import org.tornetro.io.WriteContext;
import org.tornetro.io.rw.ReaderWriter;
import org.tornetro.io.rw.SimpleIO;
import org.tornetro.io.rw.XMLReader;
import org.tornetro.io.rw.XMLWriter;
import org.tornetro.vector.Vec;

/** {@link ReaderWriter} for a {@link DiagnosticsReading} */
public class DiagnosticsReadingIO
{
	protected static final String DELIM = ",";
	
	public static XMLWriter writer = new XMLWriter()
	{
		@Override
		public void write(Object object, HierarchicalStreamWriter writer,
				WriteContext context)
		{
			Vec vec = (Vec) object;
			context.startTypedNode(object);
			writer.addAttribute("size", "" + vec.size());
			writer.startNode("values");
			StringBuilder builder = new StringBuilder(512);
			// Every value except the last is followed by a comma, so the values 1.0, 2.5 and 3.0
			// become "1.0,2.5,3.0".
			for (int i = 0; i < vec.size() - 1; i++)
			{
				builder.append(vec.val(i));
				builder.append(DELIM);
			}
			builder.append(vec.val(vec.size() - 1));
			writer.setValue(builder.toString());

			writer.endNode();
			// The first endNode closes "values"; the second closes the node opened by
			// startTypedNode.
			writer.endNode();
		}
	};
	
	public static XMLReader reader = new XMLReader()
	{
		@Override
		public Object read(HierarchicalStreamReader reader, ReadContext icontext)
		{
			DiagnosticsReading result = null;
			int size = Integer.parseInt(reader.getAttribute("size"));
			reader.moveDown();
			String valuesString = reader.getValue();
			// Each number takes at least one character, so a size larger than the text length
			// cannot be valid. This check also stops a negative or huge size before the array is
			// allocated.
			if (size < 0 || size > valuesString.length())
			{
				throw new IllegalArgumentException("Invalid size " + size
						+ " for values of length " + valuesString.length());
			}
			double[] values = new double[size];
			Scanner scanner = new Scanner(valuesString);
			// Locale.ROOT parses '.' as the decimal point whatever the default locale is, matching
			// how the writer's doubles print.
			scanner.useLocale(Locale.ROOT);
			scanner.useDelimiter(DELIM);
			for (int i = 0; i < values.length; i++)
			{
				values[i] = scanner.nextDouble();
			}
			result = new DiagnosticsReading(values);
			// Returns to the parent node so the caller's reader position matches where it started.
			reader.moveUp();
			return result;
		}
	};
	
	public static ReaderWriter converter()
	{
		return new SimpleIO(DiagnosticsReading.class, reader, writer);
	}
}
