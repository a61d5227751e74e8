package com.norratro.pcr.wells;

import org.tornetro.collection.impl.CListDefault;

/**
 * A list of targets, marked as not undoable
 */
public class TargetList extends CListDefault<PCRTarget> {

	public TargetList() {
		// Metadata marks changes to this list as excluded from undo.
		features().putMetadata("Do not undo");
	}

	
	
	
}
