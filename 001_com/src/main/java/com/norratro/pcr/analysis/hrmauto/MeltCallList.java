/*
 * A list of MeltCall that tags itself with the metadata "Do not undo" when it is built.
 */
package com.norratro.pcr.analysis.hrmauto;

import com.norratro.pcr.analysis.melt.MeltCall;

import org.tornetro.collection.impl.CListDefault;

public class MeltCallList extends CListDefault<MeltCall>
{
	public MeltCallList()
	{
		this.features().putMetadata("Do not undo");
	}
}
