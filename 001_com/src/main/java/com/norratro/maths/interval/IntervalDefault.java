package com.norratro.maths.interval;

import java.beans.DefaultPersistenceDelegate;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.text.DecimalFormat;

/**
 * Defined by minimum and maximum double values and whether these are inclusive
 * or exclusive.
 */

public class IntervalDefault extends AbstractInterval {

   static {
      // Registers the four getter-backed properties as constructor arguments so java.beans
      // XMLEncoder can rebuild an instance through the four-argument constructor.
      try {
         Introspector.getBeanInfo(IntervalDefault.class).getBeanDescriptor()
               .setValue(
                     "persistenceDelegate",
                     new DefaultPersistenceDelegate(new String[] {
                        "minimumValue", "maximumValue" ,"minimumInclusive", "maximumInclusive"}));
      } catch (IntrospectionException e) {
         // A failed registration stops the class from loading rather than leaving it
         // unpersistable.
         throw new RuntimeException("Unable to persist BasicInterval", e);
      }
   }

   private EndPoint minimum;

   private EndPoint maximum;

   /**
    * Cached on first call; this is consistent because the endpoints are never reassigned after
    * construction.
    */
   private String toString = null;

   /**
    * Only toString uses this two-decimal format, so nearby values can print identically, e.g.
    * 0.001 and 0.004 both as 0.00. DecimalFormat is not thread-safe and this instance is shared.
    */
   private static final DecimalFormat format = new DecimalFormat("0.00");

   /**
    * Constructs an interval where a single point fills the whole interval.
    */

   public IntervalDefault(double pointValue) {
      this(pointValue, pointValue, true, true);
   }

   /**
    * Constructs an interval defined by two points whose endpoints are both
    * inclusive.
    */

   public IntervalDefault(double minimumValue, double maximumValue) {
      this(minimumValue, maximumValue, true, true);
   }

   /**
    * Constructs an interval:
    *
    * @param minimumValue
    *           set inclusive if minimumInclusive
    * @param maximumValue
    *           set inclusive if maximumInclusive
    * @param minimumInclusive
    * @param maximumInclusive
    */
   public IntervalDefault(double minimumValue, double maximumValue,
         boolean minimumInclusive, boolean maximumInclusive)
         throws IllegalArgumentException {
      // Both endpoints must be set before isIntervalValid, which reads them through this.
      this.minimum = new DoubleEndPoint(this, minimumValue, true,
            minimumInclusive);
      this.maximum = new DoubleEndPoint(this, maximumValue, false,
            maximumInclusive);
      if (!isIntervalValid(this)) {
         throw new IllegalArgumentException(
               "Specified endpoints for BasicInterval lead to invalid interval.");
      }
   }

   /**
    * Creates a copy of the supplied interval.
    */
   public IntervalDefault(Interval interval) {
      // Copies values and inclusivity into new endpoints owned by this interval rather than
      // sharing the originals.
      this(interval.getMinimum(), interval.getMaximum());
   }

   /**
    * Creates an interval using the supplied end-point values
    */
   public IntervalDefault(EndPoint minimum, EndPoint maximum)
         throws IllegalArgumentException {
      // Endpoint roles come from the argument position, not from isMinimum on the supplied
      // endpoints.
      this.minimum = new DoubleEndPoint(this, minimum.getValue(), true,
            minimum.isInclusive());
      this.maximum = new DoubleEndPoint(this, maximum.getValue(), false,
            maximum.isInclusive());
      if (!isIntervalValid(this)) {
         throw new IllegalArgumentException(
               "Specified endpoints for BasicInterval lead to invalid interval.");
      }
   }

   @Override
   public EndPoint getMaximum() {
      return maximum;
   }

   @Override
   public EndPoint getMinimum() {
      return minimum;
   }

   /**
    * Shortcut method to get the value of the minimum endpoint.
    */

   public double getMinimumValue() {
      return minimum.getValue();
   }

   /**
    * Shortcut method to get the value of the maximum endpoint.
    */

   public double getMaximumValue() {
      return maximum.getValue();
   }

   /**
    * Shortcut method to get the inclusivity of the minimum endpoint.
    */

   public boolean getMinimumInclusive() {
      return minimum.isInclusive();
   }

   /**
    * Shortcut method to get the inclusivity of the maximum endpoint.
    */

   public boolean getMaximumInclusive() {
      return maximum.isInclusive();
   }

   @Override
   public String toString() {
      if (toString == null) {
         toString = ((getMinimum().isInclusive()) ? "[" : "(")
               + format.format(getMinimum().getValue())
               + ", "
               + format.format(getMaximum().getValue())
               + ((getMaximum().isInclusive()) ? "]" : ")");
      }
      return toString;
   }
}
