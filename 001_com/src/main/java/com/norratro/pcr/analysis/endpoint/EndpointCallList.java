package com.norratro.pcr.analysis.endpoint;

import org.tornetro.collection.impl.CListDefault;

/**
 * A list of EndpointCall objects.
 * 
 */
public class EndpointCallList extends CListDefault<EndpointCall> {
	/**
	 * Constructs an empty EndpointCallList.
	 */
	public EndpointCallList() {
		// Marks the list so edits to it are excluded from undo tracking.
		features().putMetadata("Do not undo");
	}
}
