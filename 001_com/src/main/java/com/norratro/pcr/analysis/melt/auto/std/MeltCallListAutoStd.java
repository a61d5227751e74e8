package com.norratro.pcr.analysis.melt.auto.std;

import com.norratro.pcr.analysis.melt.MeltCall;

import org.tornetro.collection.impl.CListDefault;

/**
 * A list of Melt Calls for a given analysis.
 */
public class MeltCallListAutoStd extends CListDefault<MeltCall>
{
    public MeltCallListAutoStd()
    {
        // The metadata tag marks the list as one the undo system should not record.
        features().putMetadata("Do not undo");
    }
}
