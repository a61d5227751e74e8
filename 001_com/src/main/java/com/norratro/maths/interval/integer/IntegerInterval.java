package com.norratro.maths.interval.integer;

import com.norratro.maths.interval.Interval;

/**
 * An interval defined in integer values.
 *
 */
public interface IntegerInterval extends Interval {
   /**
    * Tests whether the given index is in the range or not.
    *
    * @return true\false accordingly.
    */
   public boolean containsIndex(int index);

   /**
    * Returns the first index in the Interval. More explicitly:
    * <p>
    * <code>intInterval.containsIndex(X) = intInterval.getFirstIndex()
    * <= X <=
    * intInterval.getLastIndex()</code>
    */
   public int getFirstIndex();

   /**
    * Returns the last index in the Interval. This is one less than
    * {@link IntegerInterval#getFirstIndex()} + size.
    *
    * @see IntegerInterval#getFirstIndex()
    */
   public int getLastIndex();

   /**
    * Returns the size of the interval. The last index will be
    * {@link #getFirstIndex()} + {@link #getSize()} - 1.
    *
    */
   public int getSize();

   /*
    * Gets the first endpoint of the IntegerInterval.
    */
   public IntegerEndPoint getIntegerMinimum();

   /*
    * Gets the last endpoint of the IntegerInterval.
    */
   public IntegerEndPoint getIntegerMaximum();

}
