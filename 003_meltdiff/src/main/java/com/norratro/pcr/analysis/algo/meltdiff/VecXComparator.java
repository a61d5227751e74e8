/*
 * Orders Vec objects by ascending x only. Points with equal x compare as 0 whatever their y, so a
 * stable sort keeps their input order.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import java.util.Comparator;

import org.tornetro.vector.Vec;

final class VecXComparator implements Comparator
{

    final public int compare(final Object v1, final Object v2)
    {
        final Vec val1 = (Vec)v1;
        final Vec	val2 = (Vec)v2;
        if (val1.x() < val2.x())
        {
            return -1;
        }
        else if (val1.x() > val2.x())
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }
}
