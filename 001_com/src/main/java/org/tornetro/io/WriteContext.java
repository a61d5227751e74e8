package org.tornetro.io;

import java.io.DataOutputStream;

import org.tornetro.properties.Prop;

/**
 * State of one write by the {@link IOSystem}, handed to each
 * {@link org.tornetro.io.rw.XMLWriter}.
 */
public interface WriteContext {

	/**
	 * Start the node for an object, named by the alias of its class; the caller ends it.
	 * @param object object whose node to start
	 */
	void startTypedNode(Object object);

	/**
	 * Start the node for an object whose content goes into a binary data stream; the caller ends
	 * it.
	 * @param object object whose node to start
	 * @return the data id for the object's stream
	 */
	int startTypedDataNode(Object object);

	/**
	 * @param c class to look up
	 * @return the name under which the class is written
	 */
	TypeAlias getAliasFor(Class<?> c);

	/**
	 * @param object object about to be written
	 * @return whether the object is new to this write, and its id
	 */
	ReferenceCheck checkReference(Object object);

	/**
	 * @param object object that will write a binary data stream
	 * @return a data id unique within this write
	 */
	int getNextDataId(Object object);

	/**
	 * Queue a task to run after the XML has been written, e.g. to write a binary data stream
	 * @param task task to run
	 */
	void queue(Runnable task);

	/**
	 * Start a binary data stream stored beside the XML under a name; only call from a queued task
	 * @param name name of the stream, as written in the XML
	 * @param majorVersion major version of the stream's format
	 * @param minorVersion minor version of the stream's format
	 * @return stream to write to; closing it is not needed
	 */
	DataOutputStream createDataStream(String name, int majorVersion, int minorVersion);

	/**
	 * Write a property as a child node holding its value
	 * @param prop property to write
	 */
	void write(Prop<?> prop);
}
