package com.norratro.maths.interval;

/**
 * Partial implementation of an end-point. Provides default implementations for
 * all methods, except {@link #isMinimum()}, {@link #isInclusive()},
 * {@link #getValue()} and {@link #getInterval()}.
 */
public abstract class AbstractEndPoint implements EndPoint {

   int orderingValue;

   boolean orderingValueCached = false;

   @Override
   public int orderingValue() {
      if (!orderingValueCached) {
         // The ordering value depends only on isMinimum and isInclusive, so it is computed once on
         // first use.
         orderingValue = AbstractEndPoint.calculateOrderingValue(
               this.isMinimum(), this.isInclusive());
         orderingValueCached = true;
      }
      return orderingValue;
   }

   public static int calculateOrderingValue(boolean isMinimum, boolean isInclusive) {
      // For equal values this orders exclusive maximum < inclusive minimum < inclusive maximum <
      // exclusive minimum, so touching closed ends compare as overlapping and an open end lies
      // just outside its value.
      if (isMinimum) {
         if (isInclusive) {
            return 1;
         } else {
            return 3;
         }
      } else {
         if (isInclusive) {
            return 2;
         } else {
            return 0;
         }
      }
   }

   /**
    * Default implementation which combines the hash code of the value and the
    * {@link #orderingValue()}.
    */

   int hashCode;

   boolean hashCodeCached = false;

   @Override
   public int hashCode() {
      if (!hashCodeCached) {
         hashCode = AbstractEndPoint.calculateHashCode(getValue(),
               orderingValue());
         hashCodeCached = true;
      }
      return hashCode;
   }

   /**
    * Calculates the hashCode for end point from value and orderingValue by
    * XOR-ing the value's hash code with the ordering value.
    */
   public static int calculateHashCode(double value, int orderingValue) {
      // Endpoints equal under compareTo share value and ordering value, so this hash stays
      // consistent with equals.
      return new Double(value).hashCode() ^ (orderingValue);
   }

   /**
    * Default implementation returns false if not an instance of an interval
    * end-point, else delegates to {@link #compareTo(EndPoint)} and returns true
    * only if zero was returned.
    */
   @Override
   public boolean equals(Object o) {
      if (o instanceof EndPoint) {
         // Equality ignores the owning interval: two endpoints of different intervals with the
         // same value, end and inclusivity are equal.
         return compareTo((EndPoint)o) == 0 ? true : false;
      }
      return false;
   }

   /**
    * Default implementation: <br>
    * <code>{@link Double#compare(double, double)}(this.getValue(),
    * o.getValue())</code> <br>
    * unless this value is equal to the other value, in which case, the existing
    * {@link #orderingValue()} minus the ordering value of the other endpoint is
    * returned.
    */
   @Override
   public int compareTo(EndPoint o) {
      // Identical objects return 0 at once, skipping the value comparison.
      if (this == o) {
         return 0;
      }
      int i = Double.compare(this.getValue(), o.getValue());
      if (i != 0) {
         return i;
      }
      // Ordering values lie in 0..3, so this subtraction cannot overflow.
      return orderingValue() - o.orderingValue();
   }

   /**
    * Default implementation which produces a string describing the endpoint
    * including whether its inclusive, minimum or maximum and its value.
    */
   @Override
   public String toString() {
      return ((this.isInclusive()) ? "Inclusive " : "Exclusive ") + ((this
            .isMinimum()) ? "minimum" : "maximum") + " endpoint of interval "
            + this.getInterval() + " at " + this.getValue();
   }
}
