/*
 * Holds one data point with its rank, fit value, fit error and a selected flag, all as public
 * mutable fields. Its natural order from compareTo is ascending rank, while the comparators in
 * this package order points by coordinates or fit results. fitValue and fitError start at 0.0
 * unless copied from another point.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import org.tornetro.vector.Vec;

final class MeltPoint implements Comparable
{
    public double xCoord;
    public double yCoord;
    public int rank;
    public double fitValue;
    public double fitError;
    public boolean selected;

    public MeltPoint(	double xVal,
                                double yVal,
                                int rankVal,
                                boolean selected)
    {
        this.xCoord = xVal;
        this.yCoord = yVal;
        this.rank	= rankVal;
        this.selected = selected;
    }


    public MeltPoint(	final Vec vec,
                                final int rankVal,
                                final boolean selected)
    {
        // A null vec leaves xCoord and yCoord at 0.0 instead of throwing.
        if (vec != null)
        {
            xCoord = vec.x();
            yCoord = vec.y();
        }
        rank = rankVal;
        this.selected = selected;
    }

    /**
     * Copies every field, so the copy compares the same as other; a null other throws
     * NullPointerException.
     */
    public MeltPoint(final com.norratro.pcr.analysis.algo.meltdiff.MeltPoint other)
    {
        this.xCoord	= other.xCoord;
        this.yCoord	= other.yCoord;
        this.rank = other.rank;

        this.fitValue = other.fitValue;
        this.fitError = other.fitError;
        this.selected = other.selected;
    }

    final public String toString()
    {
        // Example: x 65.5 and y 0.25 print as <65.5 , 0.25>.
        final StringBuffer s = new StringBuffer("<");
        s.append(xCoord);
        s.append(" , ");
        s.append(yCoord);
        s.append(">");
        return s.toString();
    }

    /**
     * Compares 'this' MeltPoint to the one passed in by its 'rank'.
     * From Comparable interface
     */
    final public int compareTo(final Object o)
    {
        // Example: rank 3 against rank 7 returns -1, so lower ranks sort first. A non-MeltPoint
        // argument throws ClassCastException.
        final com.norratro.pcr.analysis.algo.meltdiff.MeltPoint other = (com.norratro.pcr.analysis.algo.meltdiff.MeltPoint)o;
        if (other.rank > this.rank)
        {
            return -1;
        }
        else if (other.rank < this.rank)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }
}
