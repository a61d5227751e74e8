/*
 * Turns the current XML node, with help from the read context, into an object.
 */
package org.tornetro.io.rw;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.io.IOException;

import org.tornetro.io.ReadContext;

public interface XMLReader
{
	Object read(HierarchicalStreamReader input, ReadContext context) throws IOException;
}
