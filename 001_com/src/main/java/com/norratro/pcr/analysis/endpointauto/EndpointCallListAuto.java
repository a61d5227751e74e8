/*
 * A list of endpoint calls whose features carry the "Do not undo" metadata from construction.
 */
package com.norratro.pcr.analysis.endpointauto;

import org.tornetro.collection.impl.CListDefault;

/**
 * List of classification calls
 * 
 *
 */
public class EndpointCallListAuto extends CListDefault<EndpointCallAuto> {
	
	public EndpointCallListAuto() {
		super();
		features().putMetadata("Do not undo");
	}
	
}
