package com.norratro.pcr.analysis.cq;

import org.tornetro.collection.impl.CListDefault;

/** List of CQCalls */
public class CQCallList extends CListDefault<CQCall>
{
	/**
	 * List of calls kept out of undo history, so replacing calls after a re-analysis cannot be
	 * undone step by step.
	 */
	public CQCallList()
	{
		super();

		// Do not want this to be undoable
		features().putMetadata("Do not undo");
	}
}
