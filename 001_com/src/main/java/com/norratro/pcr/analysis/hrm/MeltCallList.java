/*
 * List of melt calls that marks itself, at construction, with the metadata string "Do not undo".
 */
package com.norratro.pcr.analysis.hrm;

import com.norratro.pcr.analysis.melt.MeltCall;

import org.tornetro.collection.impl.CListDefault;

/**
 * <p>List of {@link MeltCall} objects.</p>
 */
public class MeltCallList extends CListDefault<MeltCall>
{
	public MeltCallList()
	{
		// Set on every instance, including empty ones, before any call is added.
		features().putMetadata("Do not undo");
	}
	

}
