/*
 * Implements every interval operation using only getMinimum and getMaximum, so a subclass need
 * only supply the two end points. Containment, intersection and bounding compare end points with
 * EndPoint.compareTo, which orders equal values by inclusivity. compareValue and the arithmetic
 * work on the raw doubles and inclusivity flags. New intervals are built as IntervalDefault, whose
 * constructor rejects an exclusive single point through isIntervalValid.
 */
package com.norratro.maths.interval;

/**
 * Partial implementation of an interval. Provides default implementations for
 * all methods, except {@link #getMinimum()} and {@link #getMaximum()}.
 */

public abstract class AbstractInterval implements Interval {

   @Override
   public double limitValue(double value, LimitMethod limitType) {
      // Clipping returns the nearer end value for anything outside, even when that end is
      // exclusive.
      if (limitType == LimitMethod.CLIP_LIMIT) {
         if (value > getMaximum().getValue()) {
            return getMaximum().getValue();
         }
         if (value < getMinimum().getValue()) {
            return getMinimum().getValue();
         }
         return value;
      }
      if (limitType == LimitMethod.WRAP_LIMIT) {
         // Java's % keeps the dividend's sign, so a value below the minimum leaves a negative
         // remainder that is counted back from the maximum: with [5, 9], 9.2 maps to 5.2, 3 gives
         // -2 and maps to 7, and 9 itself maps to 5.
         double fromMinimum = (value - getMinimum().getValue())
               % (getMaximum().getValue() - getMinimum().getValue());
         if (fromMinimum >= 0.0) {
            return getMinimum().getValue() + fromMinimum;
         } else {
            return getMaximum().getValue() + fromMinimum;
         }
      }
      if (limitType == LimitMethod.MIRROR_LIMIT) {
         double fromMinimum = value - getMinimum().getValue();
         double range = this.getMaximum().getValue()
               - getMinimum().getValue();
         // The cast truncates toward zero, so this counts whole ranges crossed on either side, and
         // an odd count means a reflected pass. With [5, 9], 10 gives 1 range and 1 left, so 8; 14
         // gives 2 and 1, so 6; -1 gives -1 and -2, so 7.
         int intervals = (int)(fromMinimum / range);
         double fractionOfInterval = fromMinimum % range;
         if (fractionOfInterval >= 0) {
            if ((intervals % 2) == 0) {
               return this.getMinimum().getValue() + fractionOfInterval;
            } else {
               return this.getMaximum().getValue() - fractionOfInterval;
            }
         } else {
            if ((intervals % 2) == 0) {
               return this.getMinimum().getValue() - fractionOfInterval;
            } else {
               return this.getMaximum().getValue() + fractionOfInterval;
            }
         }
      }
      // A null limitType also ends up here.
      throw new IllegalArgumentException(
            "type value not recognised as valid type constant for limitValue");
   }

   @Override
   public boolean intersects(Interval interval) {
      // Equal end values are settled by ordering value: [0, 1] meets [1, 2] because an inclusive
      // maximum (2) sorts after an inclusive minimum (1), but [0, 1) does not, since its exclusive
      // maximum (0) sorts first.
      if (this.getMaximum().compareTo(interval.getMinimum()) >= 0
            && interval.getMaximum().compareTo(
                  this.getMinimum()) >= 0) {
         return true;
      }
      return false;
   }

   /**
    * Is an interval valid?
    *
    * @return true unless the interval is a single value that is not inclusive
    * at both ends.
    */
   public static boolean isIntervalValid(Interval interval) {
      // Only problem is if range is a single point, in which case check for
      // inclusivity.
      if (interval.getMinimum().getValue() != interval.getMaximum()
            .getValue()) {
         return true;
      }
      // Value is a point so check inclusivity.
      return interval.getMinimum().isInclusive()
            && interval.getMaximum().isInclusive();
   }

   @Override
   public boolean contains(Interval interval) {
      return intervalContainsAnother(this, interval);
   }

   /**
    * @return true if interval contains otherInterval.
    */
   public static boolean intervalContainsAnother(Interval interval,
         Interval otherInterval) {
      // By ordering value, [0, 1] contains (0, 1), but (0, 1) does not contain [0, 1].
      return (interval.getMinimum().compareTo(otherInterval.getMinimum()) <= 0 && interval
            .getMaximum().compareTo(otherInterval.getMaximum()) >= 0);
   }

   @Override
   public boolean isContainedBy(Interval interval) {
      return intervalContainsAnother(interval, this);
   }

   @Override
   public Interval intersection(Interval interval) {
      if (!this.intersects(interval)) {
         return null;
      }
      EndPoint min = this.getMinimum();
      // Keeping the later minimum and the earlier maximum lets an exclusive end win over an
      // inclusive one at the same value.
      if (interval.getMinimum().compareTo(min) > 0) {
         min = interval.getMinimum();
      }
      EndPoint max = this.getMaximum();
      if (interval.getMaximum().compareTo(max) < 0) {
         max = interval.getMaximum();
      }
      return new IntervalDefault(min, max);
   }

   @Override
   public Interval boundingInterval(Interval interval) {
      EndPoint min = this.getMinimum();
      // Here the earlier minimum and the later maximum are kept, so at equal values an inclusive
      // end wins.
      if (interval.getMinimum().compareTo(min) < 0) {
         min = interval.getMinimum();
      }
      EndPoint max = this.getMaximum();
      if (interval.getMaximum().compareTo(max) > 0) {
         max = interval.getMaximum();
      }
      return new IntervalDefault(min, max);
   }

   @Override
   public int compareValue(double value) {
      double min = this.getMinimum().getValue();
      double max = this.getMaximum().getValue();
      if ((value > min) && (value < max)) {
         return 0;
      }
      // This is reached only when the value is not strictly inside, so a single-point interval [2,
      // 2] still returns 0 for 2.
      if (value == min) {
         return (this.getMinimum().isInclusive() ? 0 : -1);
      }
      if (value == max) {
         return (this.getMaximum().isInclusive() ? 0 : +1);
      }
      return value < min ? -1 : +1;
   }

   @Override
   public boolean containsValue(double value) {
      return compareValue(value) == 0;
   }

   @Override
   public Interval arithmeticAdd(Interval interval) {
      // End values are summed pairwise, and an end stays inclusive only if both contributing ends
      // are, so [0, 1] plus (2, 3] gives (2, 4].
      double max = this.getMaximum().getValue()
            + interval.getMaximum().getValue();
      double min = this.getMinimum().getValue()
            + interval.getMinimum().getValue();
      // Note these potentially make the solution incorrect. Should be OK in
      // most instances.
      return new IntervalDefault(min, max,
            this.getMinimum().isInclusive()
                  && interval.getMinimum().isInclusive(), this.getMaximum()
                  .isInclusive()
                  && interval.getMaximum().isInclusive());
   }

   @Override
   public Interval arithmeticSubtract(Interval interval) {
      // The other interval is used end for end in reverse: [5, 9] minus [1, 2) gives (3, 8], the
      // minimum taking the exclusivity of the other's maximum.
      double min = this.getMinimum().getValue()
            - interval.getMaximum().getValue();
      double max = this.getMaximum().getValue()
            - interval.getMinimum().getValue();
      // Note these potentially make the solution incorrect. Should be OK in
      // most instances.
      return new IntervalDefault(min, max,
            this.getMinimum().isInclusive()
                  && interval.getMaximum().isInclusive(), this.getMaximum()
                  .isInclusive()
                  && interval.getMinimum().isInclusive());
   }

}
