/*
 * Writes a File as its absolute path text inside a typed node and reads it back by building a File
 * from that text. It matches File and any subclass of it.
 */
package org.tornetro.io.rw.common;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.File;

import org.tornetro.io.ReadContext;
import org.tornetro.io.WriteContext;
import org.tornetro.io.rw.ReaderWriter;
import org.tornetro.io.rw.SimpleIO;
import org.tornetro.io.rw.XMLReader;
import org.tornetro.io.rw.XMLWriter;

/**
 * Simple reader/writer for files, stored as their absolute path
 */
public class FileIO
{

	public static XMLWriter writer = new XMLWriter() {
		public void write(Object object, HierarchicalStreamWriter output,
				WriteContext context)
		{			
			context.startTypedNode(object);
			// Storing the absolute form keeps a relative file from resolving against a different
			// working directory when it is read back.
			output.setValue(((File) object).getAbsolutePath());
			output.endNode();
		}
	};
	
	public static XMLReader reader = new XMLReader() {
		public Object read(HierarchicalStreamReader input, ReadContext context)
		{
			return new File(input.getValue());
		}		
	};

	public static ReaderWriter create()
	{

		return new SimpleIO(File.class, reader, writer);
	}
}
