/*
 * Pairs a separately built XML reader and writer under one class filter, so they can be registered
 * together as a single ReaderWriter. Both canRead and canWrite accept the given type and any
 * subclass or implementor of it. read and write pass straight through to the stored reader and
 * writer.
 */
package org.tornetro.io.rw;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;

import org.tornetro.io.ReadContext;
import org.tornetro.io.WriteContext;

public final class SimpleIO implements ReaderWriter
{

	private Class<?> type;
	private XMLReader reader;
	private XMLWriter writer;

	public SimpleIO(Class<?> type, XMLReader reader, XMLWriter writer) {
		this.type = type;
		this.reader = reader;
		this.writer = writer;
	}

	public boolean canWrite(Class<?> c)
	{
		return type.isAssignableFrom(c);
	}

	public boolean canRead(Class<?> c)
	{
		return type.isAssignableFrom(c);
	}

	
	
	public Object read(HierarchicalStreamReader input, ReadContext context) throws IOException
	{
		return reader.read(input, context);
	}

	
	
	public void write(Object o, HierarchicalStreamWriter output, WriteContext context)
	{
		writer.write(o, output, context);
	}
	
	

}
