package com.norratro.maths.interval;

/**
 * One end of an interval.
 * <p>
 * Classes implementing <code>EndPoint</code> or its subtypes should be Immutable.
 *
 * Provides a value, whether its inclusive and whether its a
 * minimum/maximum.
 */
public interface EndPoint extends Comparable<EndPoint> {

   /**
    * Returns the interval that this endpoint belongs to
    */

   public Interval getInterval() ;

   /** Returns whether the value of the endpoint is part of the interval */
   public boolean isInclusive();

   /** Returns whether this is a minimum (or a maximum if false) */
   public boolean isMinimum();

   /** Returns endpoint as a double. */
   public double getValue();

   /**
    * Defines an integer used to order end points that have identical values.
    * <p>
    * Order of increasing values (ordering values in parentheses):
    * <pre>Exclusive maximum (0) - Inclusive minimum (1) - Inclusive maximum (2) - Exclusive minimum (3)</pre>
    */
   public int orderingValue();
}
