/*
 * Writes one object as XML, using the context to open typed nodes and queue work.
 */
package org.tornetro.io.rw;

import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.tornetro.io.WriteContext;

public interface XMLWriter
{
	void write(Object o, HierarchicalStreamWriter output, WriteContext context);
}
