/*
 * Collection of AQCall results, tagged with "Do not undo" metadata when constructed.
 */
package com.norratro.pcr.analysis.quantification;

import org.tornetro.collection.impl.CListDefault;

public class AQCallList extends CListDefault<AQCall> {

	public AQCallList() {
		features().putMetadata("Do not undo");
	}

	
}
