package com.norratro.pcr.analysis.melt;

import org.tornetro.collection.impl.CListDefault;

/**
 * List of melt calls that is kept out of the undo system through its metadata.
 */
public class MeltCallList extends CListDefault<MeltCall>
{

	/**
	 * Constructor
	 */
	public MeltCallList()
	{
		// Remove this list from the undo system
		features().putMetadata("Do not undo");
	}
}
