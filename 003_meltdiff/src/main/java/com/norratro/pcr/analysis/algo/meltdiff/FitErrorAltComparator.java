/*
 * Orders MeltPoint objects by ascending fitError through the raw java.util.Comparator interface.
 * Both arguments are cast to MeltPoint, so any other object raises ClassCastException.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import java.util.Comparator;

final class FitErrorAltComparator implements Comparator
{
    final public int compare(final Object v1, final Object v2)
    {
        final com.norratro.pcr.analysis.algo.meltdiff.MeltPoint val1 = (com.norratro.pcr.analysis.algo.meltdiff.MeltPoint)v1;
        final com.norratro.pcr.analysis.algo.meltdiff.MeltPoint val2 = (com.norratro.pcr.analysis.algo.meltdiff.MeltPoint)v2;
        // Equal errors, and a NaN on either side, fail both tests and return 0.
        if (val1.fitError > val2.fitError)
        {
            return 1;
        }
        else if (val1.fitError < val2.fitError)
        {
            return -1;
        }
        else
        {
            return 0;
        }
    }
}
