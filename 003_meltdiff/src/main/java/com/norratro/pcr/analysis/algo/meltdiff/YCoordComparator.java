/*
 * Sorts MeltPoint objects from lowest to highest yCoord through the raw Comparator interface,
 * casting each argument to MeltPoint.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import java.util.Comparator;

final class YCoordComparator implements Comparator
{
    final public int compare(final Object v1, final Object v2)
    {
        final com.norratro.pcr.analysis.algo.meltdiff.MeltPoint val1 = (com.norratro.pcr.analysis.algo.meltdiff.MeltPoint)v1;
        final com.norratro.pcr.analysis.algo.meltdiff.MeltPoint val2 = (com.norratro.pcr.analysis.algo.meltdiff.MeltPoint)v2;
        // Example: yCoord 0.1 against 0.4 returns -1.
        if (val1.yCoord < val2.yCoord)
        {
            return -1;
        }
        else if (val1.yCoord > val2.yCoord)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }
}
