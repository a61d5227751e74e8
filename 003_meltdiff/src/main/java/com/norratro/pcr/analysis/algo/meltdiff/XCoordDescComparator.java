/*
 * Compares MeltPoint objects by xCoord in ascending order: the larger x returns 1, so it sorts
 * after the smaller one.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import java.util.Comparator;

final class XCoordDescComparator implements Comparator
{
    /* For ascending order of x coords
     * (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    final public int compare(final Object v1, final Object v2)
    {
        final com.norratro.pcr.analysis.algo.meltdiff.MeltPoint val1 = (com.norratro.pcr.analysis.algo.meltdiff.MeltPoint)v1;
        final com.norratro.pcr.analysis.algo.meltdiff.MeltPoint val2 = (com.norratro.pcr.analysis.algo.meltdiff.MeltPoint)v2;
        // Example: xCoord 80.0 against 60.0 returns 1, placing 60.0 first; equal values or a NaN
        // return 0.
        if (val1.xCoord > val2.xCoord)
        {
            return 1;
        }
        else if (val1.xCoord < val2.xCoord)
        {
            return -1;
        }
        else
        {
            return 0;
        }
    }
}
