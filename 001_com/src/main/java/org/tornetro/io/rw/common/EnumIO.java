/*
 * Stores an enum constant as its name inside a typed node and reads it back with Enum.valueOf on
 * the context's target type. Registered for Enum.class, so it matches every enum type.
 */
package org.tornetro.io.rw.common;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.tornetro.io.ReadContext;
import org.tornetro.io.WriteContext;
import org.tornetro.io.rw.ReaderWriter;
import org.tornetro.io.rw.SimpleIO;
import org.tornetro.io.rw.XMLReader;
import org.tornetro.io.rw.XMLWriter;

public final class EnumIO {

	public static XMLWriter writer = new XMLWriter() {

		public void write(Object object, HierarchicalStreamWriter output, WriteContext context) {
			context.startTypedNode(object);
			output.setValue(((Enum<?>) object).name());
			output.endNode();
		}
	};

	public static XMLReader reader = new XMLReader() {

		public Object read(HierarchicalStreamReader input, ReadContext context) {
			// A name not defined in the target enum makes valueOf throw IllegalArgumentException.
			return Enum.valueOf((Class<Enum>) context.getType(), input.getValue());
		}
	};

	public static ReaderWriter create () {
		return new SimpleIO(Enum.class,
				reader,
				writer);
	}
}
