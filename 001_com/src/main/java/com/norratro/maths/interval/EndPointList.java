package com.norratro.maths.interval;

import java.util.List;

/**
 * Represents an ordered list of end points.
 */
public interface EndPointList extends List<EndPoint> {
   /**
    * Returns end points in order of increasing value
    */

   public abstract EndPoint[] getEndPoints();
}
