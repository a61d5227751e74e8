package com.norratro.maths.interval.integer;

import com.norratro.maths.interval.AbstractEndPoint;
import com.norratro.maths.interval.Interval;

/**
 * Specific implementation for integer intervals. Defines an integer value,
 * whether it is a minimum and whether it is inclusive.
 */
public class IntegerEndPoint extends AbstractEndPoint {

   private Interval interval;

   private int value;

   private boolean isMinimum;

   private boolean isInclusive;

   public IntegerEndPoint(Interval interval, int value, boolean isMinimum,
         boolean isInclusive) {
      this.interval = interval;
      this.value = value;
      this.isMinimum = isMinimum;
      this.isInclusive = isInclusive;
   }

   @Override
   public Interval getInterval() {
      return interval;
   }

   @Override
   public boolean isInclusive() {
      return isInclusive;
   }

   @Override
   public boolean isMinimum() {
      return isMinimum;
   }

   @Override
   public double getValue() {
      return value;
   }

   public int getIntValue() {
      return value;
   }
   
   /**
    * An extreme value is +/- 1 depending on whether the point is a minimum
    * or a maximum if exclusive otherwise inclusive gives value directly.
    */
   public int getExtremeValue() {
      // Converts to the nearest contained integer: exclusive minimum 3 gives 4, exclusive maximum
      // 7 gives 6.
      if (isInclusive()) {
         return getIntValue();
      } else if (isMinimum()) {
         // An exclusive minimum of Integer.MAX_VALUE wraps to Integer.MIN_VALUE here.
         return getIntValue()+1;
      } else {
         return getIntValue()-1;
      }
   }
   
}
