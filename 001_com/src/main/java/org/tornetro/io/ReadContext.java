package org.tornetro.io;

import java.io.IOException;

/**
 * State of one read by the {@link IOSystem}, handed to each
 * {@link org.tornetro.io.rw.XMLReader}.
 */
public interface ReadContext {

	/**
	 * @return the class of the node being read
	 */
	Class<?> getType();

	/**
	 * Read the value of the property node the reader is on
	 * @return the value, null if the node is empty
	 * @throws IOException if the value cannot be read
	 */
	Object readProp() throws IOException;

	/**
	 * @param id id of an object already read
	 * @return the object read under that id
	 */
	Object getReference(String id);

	/**
	 * @param id id of an object read
	 * @param object the object
	 */
	void addReference(String id, Object object);

	/**
	 * Queue a task to run after the XML has been read, e.g. to read a binary data stream
	 * @param task task to run
	 */
	void queue(Runnable task);

	/**
	 * Find a binary data stream stored beside the XML
	 * @param name name of the stream, as written in the XML
	 * @param formatName name of the stream's format
	 * @return the stream with the format it was written in, or null if there is no such stream
	 */
	DataInputStreamAndFormatID createDataStream(String name, String formatName);
}
