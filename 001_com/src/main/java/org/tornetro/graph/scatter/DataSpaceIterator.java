/*
 * Wraps an iterator of data-coordinate vectors and converts each one to pixel space through the
 * DataSpaceTransform only when next is called. hasNext and remove pass straight through to the
 * source iterator.
 */
package org.tornetro.graph.scatter;

import java.util.Iterator;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.vector.Vec;

/**
 * {@link Iterator} that converts data to pixel space
 */
public class DataSpaceIterator implements Iterator<Vec>
{
	
	private final Iterator<Vec> source;
	
	private final DataSpaceTransform transform;
	
	public DataSpaceIterator(Iterator<Vec> source, DataSpaceTransform transform)
	{
		this.source = source;
		this.transform = transform;
	}

	public boolean hasNext()
	{
		return source.hasNext();
	}

	public Vec next()
	{
		Vec data = source.next();
		return transform.dataToPixel(data);
	}

	public void remove()
	{
		source.remove();
	}

}
