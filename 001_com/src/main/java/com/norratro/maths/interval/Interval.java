package com.norratro.maths.interval;

/**
 * A one-dimensional interval. Defines minimum and maximum end-points, each of
 * which may be inclusive or exclusive.
 * <p>
 * Classes implementing <code>Interval</code> or its subtypes should be
 * Immutable.
 * </p>
 */
public interface Interval {


   /**
    * Returns minimum {@link EndPoint} of interval. This may be inclusive or
    * exclusive.
    */

   public EndPoint getMinimum();

   /**
    * Returns maximum {@link EndPoint} of interval. This may be inclusive or
    * exclusive.
    */

   public EndPoint getMaximum();

   /**
    * Compares a value with the interval. Returns 0 if the value is contained
    * within the interval, -1 if it lies below it and 1 if it lies above it. A
    * value equal to an exclusive end point counts as lying outside the
    * interval.
    * <p>
    * see {@link EndPoint}
    */
   public int compareValue(double value);

   /**
    * If point contained in interval or not.
    *
    * @return true if value is contained within the interval.
    */
   public boolean containsValue(double value);

   /**
    * If interval intersects/overlap with another interval.
    *
    * @return true if any parts of two intervals are coincident, taking
    * inclusive/exclusive end points into account.
    */
   public boolean intersects(Interval interval);

   /**
    * Does interval contain/encompass another interval.
    *
    * @return true only if the supplied interval is fully contained in this
    * interval.
    */
   public boolean contains(Interval interval);

   /**
    * Is this interval contained within the other one.
    *
    * @return true only if the supplied interval fully contains this interval.
    */
   public boolean isContainedBy(Interval interval);

   /**
    * Returns an interval representing the intersection of this one and the
    * specified one. If no intersection then <code>null</code> is
    * returned.
    */
   public Interval intersection(Interval interval);

   /**
    * Returns the smallest interval which contains the given pair, i.e. the new
    * interval has a minimum and maximum determined by whichever is the smaller
    * and larger of the two intervals respectively.
    */
   public Interval boundingInterval(Interval interval);

   /**
    * Returns a new interval resulting from an arithmetic <b>addition</b>
    * between this interval and another.
    * <p>
    * Note addition may result in loss of information about inclusivity.
    *
    * @see #arithmeticSubtract(Interval interval)
    */
   public Interval arithmeticAdd(Interval interval);

   /**
    * Returns a new interval resulting from an arithmetic <b>subtraction</b>
    * between this interval and another. An interval consists of
    * <code>x: min &le; x &le; max</code>. This subtraction uses
    * <pre>[ x | min &le; x &le; max]  [y | min2 &le; y &le; max2]
     * = [x-y  | min - max2 &le; x &le; max - min2]</pre>
    * <p>
    * Note subtraction may result in loss of information about inclusivity.
    *
    * @see #arithmeticAdd(Interval interval)
    */
   public Interval arithmeticSubtract(Interval interval);

   /**
    * Pins a given value to lie within the bounds of this interval, unless it is already.
    *
    * @param value value to limit
    * @param limitType either {@link LimitMethod#CLIP_LIMIT}, {@link LimitMethod#WRAP_LIMIT} or {@link LimitMethod#MIRROR_LIMIT}
    * @return within the interval (but discounting end point inclusivity).
    */

   public double limitValue(double value, LimitMethod limitType);

   /**
    * Options to force the value to within the range.
    * <dl>
    * <dt>CLIP_LIMIT</dt>
    * <dd>simply sets outside value to be the closest in-range value</dd>
    * <dt>WRAP_LIMIT</dt>
    * <dd>wraps value by repeatedly adding or subtracting the range until within limits</dd>
    * <dt>MIRROR_LIMIT</dt>
    * <dd>simulates a mirror by reflecting the value around the end-points as encountered </dd>
    * </dl>
    *
    */
   public enum LimitMethod {
      /**
       * simply sets outside value to be the closest in-range value
       */
      CLIP_LIMIT,
      /**
       * wraps value by repeatedly adding or subtracting the range until within
       * limits eg minimum=5, maximum=9 then point=9.2 goes to 5.2
       */
      WRAP_LIMIT,
      /**
       * simulates a mirror by reflecting the value around the end-points as
       * encountered to constrain within limit.
       */
      MIRROR_LIMIT;
   }

}
