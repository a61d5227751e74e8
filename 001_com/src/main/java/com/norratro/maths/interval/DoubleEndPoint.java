/*
 * Stores a double value, whether it is a minimum, whether it is inclusive, and its owning
 * interval, all exactly as given to the constructor. AbstractEndPoint derives ordering, hash code,
 * equality and comparison from these.
 */
package com.norratro.maths.interval;

/**
 * An end point holding a double value.
 */
public class DoubleEndPoint extends AbstractEndPoint {

   /**
    * The interval is stored as passed, so IntervalDefault can hand in itself while it is still
    * under construction.
    */
   private Interval interval;

   private double value;

   private boolean isMinimum;

   private boolean isInclusive;

   public DoubleEndPoint(Interval interval, double value, boolean isMinimum,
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
      return this.isMinimum;
   }

   @Override
   public double getValue() {
      return value;
   }

}
