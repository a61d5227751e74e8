/*
 * Converts numbers, strings, colours and Joda DateTime values to and from a single text value,
 * using a map of writers and a map of readers keyed by exact class. Lookups don't follow
 * inheritance, so a subclass of a registered type is neither readable nor writable, and a class
 * can be in one map but not the other. The register methods add to or replace entries in either
 * map after construction.
 */
package org.tornetro.io.rw.common;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.tornetro.io.ReadContext;
import org.tornetro.io.WriteContext;
import org.tornetro.io.rw.ReaderWriter;
import org.tornetro.io.rw.XMLWriter;

/**
 * Reader/writer for types such as colours that can be stored as a single value
 */
public final class SingleValueIO implements ReaderWriter
{

	private Map<Class<?>, SingleValueWriter> writers = new HashMap<Class<?>, SingleValueWriter>();
	private Map<Class<?>, SingleValueReader> readers;
	
	private static final DateTimeFormatter dateParser = ISODateTimeFormat.dateTime();
	
	public static final SingleValueWriter singleValueToStringWriter = new SingleValueWriter() {
		public String write(Object object)
		{
			return object.toString();
		}		
	};
	
	/**
	 * Sets only the text of the currently open node; unlike write below it opens and closes no
	 * node, so the caller must.
	 */
	public static final XMLWriter toStringWriter = new XMLWriter() {
		public void write(Object object, HierarchicalStreamWriter output, WriteContext context)
		{
			output.setValue(object.toString());
		}
	};

	public SingleValueIO()
	{
		writers.put(String.class, singleValueToStringWriter);
		writers.put(Integer.class, singleValueToStringWriter);
		writers.put(Byte.class, singleValueToStringWriter);
		writers.put(Short.class, singleValueToStringWriter);
		writers.put(Boolean.class, singleValueToStringWriter);
		writers.put(Long.class, singleValueToStringWriter);
		writers.put(Float.class, singleValueToStringWriter);
		writers.put(Double.class, singleValueToStringWriter);
		
		// Writes red, green, blue and alpha separated by spaces, so opaque red is 255 0 0 255; the
		// Color reader parses the same four integers in that order.
		writers.put(Color.class, new SingleValueWriter() {		
			public String write(Object object)
			{
				Color c = (Color) object;

				return c.getRed() + " " + c.getGreen() + " " + c.getBlue() + " " + c.getAlpha();
			}
		});
		
		writers.put(DateTime.class, new SingleValueWriter() {

			public String write(Object object)
			{
				return dateParser.print((DateTime) object);
			}
		});
		
		readers = new HashMap<Class<?>, SingleValueReader>();

		// Returns an earlier equal string while its weak reference still holds one, so repeated
		// values share an instance; otherwise it caches and returns this one.
		readers.put(String.class, new SingleValueReader() {

			private final Map<String, WeakReference<String>> cache = new HashMap<String, WeakReference<String>>();

			public Object read(String value)
			{
				WeakReference<String> ws = cache.get(value);
				String s = (ws == null) ? null : (String) ws.get();
				if (s == null) {
					cache.put(value, new WeakReference<String>(value));
					s = value;
				}
				return s;
			}
		});

		readers.put(Integer.class, new SingleValueReader() {

			public Object read(String value)
			{
				// decode also accepts hex and octal forms, so 0x10 gives 16 and 010 gives 8; the
				// Long, Short and Byte readers behave the same way.
				return Integer.decode(value);
			}
		});

		readers.put(Long.class, new SingleValueReader() {

			public Object read(String value)
			{
				return Long.decode(value);
			}
		});

		readers.put(Short.class, new SingleValueReader() {

			public Object read(String value)
			{
				return Short.decode(value);
			}
		});

		readers.put(Byte.class, new SingleValueReader() {

			public Object read(String value)
			{
				return Byte.decode(value);
			}
		});

		readers.put(Float.class, new SingleValueReader() {

			public Object read(String value)
			{
				return Float.valueOf(value);
			}
		});

		readers.put(Double.class, new SingleValueReader() {

			public Object read(String value)
			{
				return Double.valueOf(value);
			}
		});

		// Character has a reader but no writer, so canWrite rejects it; only the first character
		// is used, and empty text throws.
		readers.put(Character.class, new SingleValueReader() {

			public Object read(String value)
			{
				return new Character(value.charAt(0));
			}
		});

		readers.put(Boolean.class, new SingleValueReader() {

			public Object read(String value)
			{
				// Any text other than true, in any letter case, reads as false.
				return Boolean.valueOf(value);
			}
		});
		
		readers.put(Color.class, new SingleValueReader() {

			public Object read(String value)
			{
				Scanner scan = new Scanner(value);
				try {
					return new Color(scan.nextInt(), scan.nextInt(), scan.nextInt(), scan.nextInt());
				} finally {
					scan.close();
				}
			}
		});
		
		readers.put(DateTime.class, new SingleValueReader() {

			public Object read(String value)
			{
				return dateParser.parseDateTime(value);
			}
		});
		
	}

	/**
	 * Exact-class checks; write and read below assume the caller asked first, as an unlisted class
	 * has no map entry.
	 */
	public boolean canRead(Class<?> c)
	{
		return readers.containsKey(c);
	}

	public boolean canWrite(Class<?> c)
	{
		return writers.containsKey(c);
	}

	public void write(Object object, HierarchicalStreamWriter output, WriteContext context)
	{
		context.startTypedNode(object);
		output.setValue(writers.get(object.getClass()).write(object));		
		output.endNode();		
	}
	
	public Object read(HierarchicalStreamReader input, ReadContext context)
	{
		// The target class comes from the context, not from the text.
		return readers.get(context.getType()).read(input.getValue());
	}
	
	public void register(Class<?> c, SingleValueWriter writer) {
		writers.put(c, writer);
	}
	
	public void register(Class<?> c, SingleValueReader reader) {
		readers.put (c, reader);
	}
}
