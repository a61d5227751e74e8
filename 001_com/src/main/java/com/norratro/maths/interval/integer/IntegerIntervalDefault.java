package com.norratro.maths.interval.integer;

import com.norratro.maths.interval.AbstractInterval;
import com.norratro.maths.interval.EndPoint;

/**
 * Default implementation of interval of integers.
 */
public class IntegerIntervalDefault extends AbstractInterval implements
      IntegerInterval {

   int firstIndex;

   int size;

   int lastIndex;

   IntegerEndPoint intMinimum;

   IntegerEndPoint intMaximum;

   /**
    * Constructs an integer interval that is a copy of another integer
    * interval.
    */
   public IntegerIntervalDefault(IntegerInterval other) {
      initialise(other.getIntegerMinimum().getIntValue(), other.getIntegerMaximum().getIntValue(), other
            .getMinimum().isInclusive(), other.getMaximum().isInclusive());
   }

   /**
    * Constructs an integer interval containing a single value.
    */

   public IntegerIntervalDefault(int pointValue) {
      this(pointValue, 1);
   }

   /**
    * Constructs an integer interval with first index and a size.
    */

   public IntegerIntervalDefault(int firstIndex, int size) {
      // Size 0 gives lastIndex = firstIndex - 1, an empty interval; a large firstIndex plus size
      // can overflow.
      initialise(firstIndex, firstIndex + size - 1, true, true);
   }


   /**
    * Constructs an integer interval from minimum and maximum values and
    * whether each is inclusive.
    */
   public IntegerIntervalDefault(int minimumValue, int maximumValue,
         boolean isMinimumInclusive, boolean isMaximumInclusive) {
      initialise(minimumValue, maximumValue, isMinimumInclusive, isMaximumInclusive);
   }

   private void initialise(int minimumValue, int maximumValue,
         boolean isMinimumInclusive, boolean isMaximumInclusive) {
      this.intMinimum = new IntegerEndPoint(this, minimumValue, true,
            isMinimumInclusive);
      this.intMaximum = new IntegerEndPoint(this, maximumValue, false,
            isMaximumInclusive);
      // First and last indexes are the innermost contained integers, so (2,6) has indexes 3 to 5
      // and size 3.
      this.firstIndex = intMinimum.getExtremeValue();
      this.lastIndex = intMaximum.getExtremeValue();
      this.size = lastIndex - firstIndex + 1;
   }

   /**
    * Constructs an integer interval between values supplied as doubles.
    * If either double is not exactly an integer an IllegalArgumentException is
    * thrown. Values outside the int range are clamped to it.
    */

   public IntegerIntervalDefault(double minimumValue, double maximumValue,
         boolean isMinimumInclusive, boolean isMaximumInclusive)
         throws IllegalArgumentException {
      // Rejects any fractional value, and NaN too, since NaN never equals itself.
      if (!(minimumValue == Math.rint(minimumValue)
            && (maximumValue == Math.rint(maximumValue)))) {
         throw new IllegalArgumentException(
               "BasicIntegerInterval requires exact integer values for minimum and maximum.");
      }
      int intMinimum;
      // Only out-of-range bounds that widen the interval are clamped; a minimum above
      // Integer.MAX_VALUE would be saturated by the cast.
      if (minimumValue < Integer.MIN_VALUE) {
         intMinimum = Integer.MIN_VALUE;
      } else {
         intMinimum = (int)minimumValue;
      }
      int intMaximum;
      if (maximumValue > Integer.MAX_VALUE) {
         intMaximum = Integer.MAX_VALUE;
      } else {
         intMaximum = (int)maximumValue;
      }
      initialise(intMinimum, intMaximum, isMinimumInclusive, isMaximumInclusive);
   }

   @Override
   public boolean containsIndex(int metricPoint) {
      // Checking delta against size treats an empty or inverted interval, with size 0 or less, as
      // containing nothing.
      final int delta = metricPoint - firstIndex;
      if (delta >= 0 && delta < size) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public int getFirstIndex() {
      return firstIndex;
   }

   @Override
   public int getLastIndex() {
      return lastIndex;
   }

   @Override
   public int getSize() {
      return size;
   }

   @Override
   public String toString() {
      return "Integer Interval from " + this.getFirstIndex() + " size "
            + this.getSize();
   }

   @Override
   public IntegerEndPoint getIntegerMinimum() {
      return intMinimum;
   }

   @Override
   public IntegerEndPoint getIntegerMaximum() {
      return intMaximum;
   }

   @Override
   public EndPoint getMinimum() {
      return intMinimum;
   }

   @Override
   public EndPoint getMaximum() {
      return intMaximum;
   }



}
