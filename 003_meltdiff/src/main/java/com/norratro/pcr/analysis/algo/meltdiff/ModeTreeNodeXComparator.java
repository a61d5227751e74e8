/*
 * Orders ModeTreeNode objects by the x of their maximum field, lowest first, through the raw
 * Comparator interface.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import java.util.Comparator;

final class ModeTreeNodeXComparator implements Comparator
{
    // The node argument is not used.
    ModeTreeNodeXComparator(final com.norratro.pcr.analysis.algo.meltdiff.ModeTreeNode node)
    {
    }

    final public int compare(final Object v1, final Object v2)
    {
        final com.norratro.pcr.analysis.algo.meltdiff.ModeTreeNode val1 = (com.norratro.pcr.analysis.algo.meltdiff.ModeTreeNode)v1;
        final com.norratro.pcr.analysis.algo.meltdiff.ModeTreeNode val2 = (com.norratro.pcr.analysis.algo.meltdiff.ModeTreeNode)v2;
        // A NaN x fails both the < test and the == test, so it returns 1 whichever argument holds
        // it.
        if (val1.maximum.x() < val2.maximum.x())
        {
            return -1;
        }
        else if (val1.maximum.x() == val2.maximum.x())
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }
}
