package com.norratro.pcr.analysis.melt.auto;

import com.norratro.pcr.analysis.melt.MeltCall;

import org.tornetro.collection.impl.CListDefault;

/**
 * List of melt calls for the automatic analysis, kept out of the undo system.
 */
public class MeltCallListAuto extends CListDefault<MeltCall>
{

	/**
	 * Constructor
	 */
	public MeltCallListAuto()
	{
		// Remove this list from the undo system
		features().putMetadata("Do not undo");
	}

}
