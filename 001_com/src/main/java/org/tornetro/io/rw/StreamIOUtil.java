/*
 * Builds a SimpleIO that keeps an object's content in a separate binary data stream and leaves
 * only a reference string in the XML. Writing emits the reference and queues the binary write on
 * the context. Reading resolves the reference to a stream and queues the binary read, returning
 * the delegate's object before its content is loaded.
 */
package org.tornetro.io.rw;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.DataOutputStream;
import java.io.IOException;

import org.tornetro.io.DataFormatID;
import org.tornetro.io.DataInputStreamAndFormatID;
import org.tornetro.io.ReadContext;
import org.tornetro.io.WriteContext;

public class StreamIOUtil
{

	public static SimpleIO createSimpleIO(final DataFormatID formatID,
			final Class<?> c, final StreamIODelegate delegate)
	{
		XMLWriter xw = new XMLWriter() {

			public void write(final Object object, HierarchicalStreamWriter output, final WriteContext context)
			{
				final int dataID;
				
				dataID = context.startTypedDataNode(object);				
				
				output.startNode("data");
				// The reference has the form formatName:dataID, so a format named img with data ID
				// 3 gives img:3; the reader takes the text before the first colon as the format
				// name.
				output.setValue(formatID.getName() + ":" + dataID);
				output.endNode();
				
				context.queue(new Runnable() {
					
					public void run() {
						DataOutputStream dos = context.createDataStream(formatID.getName() + ":" + dataID, formatID.getMajorVersion(), formatID.getMinorVersion());
						try {
							delegate.write(object, dos);
							dos.flush();
						} catch (IOException e) {
							throw new RuntimeException(e);
						} finally {
							try {
								dos.flush();
							} catch (IOException e) {}
						}
					}
				});
				
				// Closes the typed node opened by startTypedDataNode.
				output.endNode();
			}
		};

		XMLReader xr = new XMLReader() {

			public Object read(HierarchicalStreamReader input, ReadContext context)
			{

				input.moveDown();
				final String value = input.getValue();
				input.moveUp();

				final DataInputStreamAndFormatID data = context.createDataStream(value, value.split(":")[0] );
				if (data == null) {
					throw new RuntimeException("Couldn't find data");
				}
				
				// The object returned here stays unfilled until the context runs its queue.
				final Object obj = delegate.future();
				
				context.queue(new Runnable() {
					
					public void run() {
						try {
							delegate.read(obj, data);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
						
					}
				});
				
				return obj;
			}
		};
		
		return new SimpleIO(c, xr, xw);
	}
	
}
