/*
 * Converts Vecs to and from an XML node whose text is their components joined by commas, and
 * converter pairs the reader and writer for Vec.class. The writer walks val(0) to val(size-1); the
 * reader splits the text, parses each part as a double and picks a Vecs factory by the count.
 */
package org.tornetro.vector.io;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;

import org.tornetro.io.ReadContext;
import org.tornetro.io.WriteContext;
import org.tornetro.io.rw.ReaderWriter;
import org.tornetro.io.rw.SimpleIO;
import org.tornetro.io.rw.XMLReader;
import org.tornetro.io.rw.XMLWriter;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Reads and writes {@link Vec}s as a node holding their components separated
 * by commas, e.g. {@code <xy>1.0,2.5</xy>}
 */
public class VecIO
{
	private VecIO()
	{
	}

	private static final XMLWriter WRITER = new XMLWriter()
	{
		@Override
		public void write(Object object, HierarchicalStreamWriter output, WriteContext context)
		{
			Vec vec = (Vec) object;
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < vec.size(); i++)
			{
				if (i > 0) s.append(',');
				s.append(vec.val(i));
			}
			// The text is complete before the typed node opens, so the node gets its whole value
			// and is closed here.
			context.startTypedNode(object);
			output.setValue(s.toString());
			output.endNode();
		}
	};

	private static final XMLReader READER = new XMLReader()
	{
		@Override
		public Object read(HierarchicalStreamReader input, ReadContext context) throws IOException
		{
			String text = input.getValue().trim();
			// Empty text gives zero components, not one empty part that would fail to parse.
			String[] parts = text.isEmpty() ? new String[0] : text.split(",");
			double[] vals = new double[parts.length];
			try
			{
				for (int i = 0; i < parts.length; i++)
				{
					vals[i] = Double.parseDouble(parts[i].trim());
				}
			}
			catch (NumberFormatException e)
			{
				throw new IOException("Invalid vec '" + text + "'", e);
			}
			// For example, "1.0,2.5" gives two values and Vecs.xy, and three values give Vecs.xyz;
			// any other count, zero included, goes to Vecs.vec.
			if (vals.length == 2) return Vecs.xy(vals);
			if (vals.length == 3) return Vecs.xyz(vals);
			return Vecs.vec(vals);
		}
	};

	/**
	 * @return reader and writer of {@link Vec}s
	 */
	public static ReaderWriter converter()
	{
		return new SimpleIO(Vec.class, READER, WRITER);
	}
}
