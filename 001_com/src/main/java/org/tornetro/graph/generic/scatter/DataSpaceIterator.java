package org.tornetro.graph.generic.scatter;

import java.util.Iterator;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.vector.Vec;

/**
 * Iterator which transforms a source iterator
 *
 */
public class DataSpaceIterator implements Iterator<Vec> {

	/**
	 * The transform
	 */
	private final DataSpaceTransform transform;

	/**
	 * The source iterator
	 */
	private final Iterator<Vec> source;
	
	/**
	 * Constructor using source iterator
	 * @param source
	 * @param transform
	 */
	public DataSpaceIterator(Iterator<Vec> source, DataSpaceTransform transform) {
		this.source = source;
		this.transform = transform;
	}

	@Override
	public boolean hasNext() {
		return source.hasNext();
	}

	@Override
	public Vec next() {
		Vec vec = source.next();
		// Each source vector is mapped from data space to pixel space lazily, one element per
		// call, so the source is never walked ahead of the caller.
		return transform.dataToPixel(vec);
	}

	@Override
	public void remove() {
		// Removal is passed straight to the source, so it removes the underlying data element, not
		// a transformed copy.
		source.remove();
	}

}
