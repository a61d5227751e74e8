package com.norratro.pcr.wells;

import org.tornetro.collection.impl.CListDefault;

/**
 * A list of target assignments, marked as not undoable
 */
public class TargetAssignmentList extends CListDefault<TAControl> {

	public TargetAssignmentList() {
		// Metadata marks changes to this list as excluded from undo.
		features().putMetadata("Do not undo");
	}

	
	
	
}
