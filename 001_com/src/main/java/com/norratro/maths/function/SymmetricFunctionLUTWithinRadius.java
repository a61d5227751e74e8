package com.norratro.maths.function;

/**
 * A look up table encompassing a symmetric single-dimension function, sampled
 * from zero out to a positive radius.
 *
 * <p>
 * The table holds f(x) for evenly spaced x from 0 to radius inclusive. A lookup
 * uses the absolute value of the input and picks the nearest table entry.
 * Inputs beyond the radius return the last entry of the table.
 */
public class SymmetricFunctionLUTWithinRadius implements DoubleFunction {
   
   /** Number of table entries per unit of input */
   private final double scaleFactor;
   
   /** The look up table containing f(x) */
   private final double[] lut;
   
   private final double radius;
   
   /**
    * Construct a look up table for a function between +/- radius. For the mathematical function
    * <p>
    * y(x)= f(abs(x)) <i>(the absolute value!)</i>
    * <p>
    * <b>Range is limited to +/- radius</b>, <i>inputs outside the range return the value at the radius</i>.
    *
    * @param function The function to encapsulate. The function must be defined
    * for range 0 to radius.
    *
    * @param radius The maximum value (inclusive) for x in y(x) = f(abs(x)).
    * @param size size of the look up table that stores the function.
    */
   public SymmetricFunctionLUTWithinRadius(DoubleFunction function, double radius,
           int size) {
      this.lut = new double[size];
      // Spacing between samples is radius/(size-1), so entry 0 is f(0) and the last entry is
      // f(radius); e.g. radius 2, size 5 gives x = 0, 0.5, 1, 1.5, 2. Size must be at least 2 for
      // a nonzero spacing.
      this.scaleFactor = ((this.lut.length - 1) / radius);
      for (int i = 0; i < this.lut.length; i++) {
         // Dividing by scaleFactor rather than multiplying by a step keeps the last input at
         // exactly radius when the division is exact.
         double functionInput =  (i / scaleFactor);
         lut[i] = function.applyPrimitive(functionInput);
      }
      this.radius = radius;
   }
   @Override
   public Double transform(Double input) {
      return this.applyPrimitive(input);
   }
   
   /**
    * Looks up the function value for the given input, rounded to the nearest
    * table entry. Inputs beyond the radius are clamped to the last entry.
    */   
   @Override
   public double applyPrimitive(double functionInput) {
      // the function is symmetric, so round the magnitude of the input
      int index = (int)((Math.abs(functionInput) * scaleFactor) + 0.5);
      // Inputs past the radius, and infinity, clamp to the last entry, so they read f(radius).
      if (index >= lut.length) {
         index = lut.length - 1;
      }
      return lut[index];  
   }
   /**
    * Returns the radius with which the function was constructed.
    */
   public double getRadius() {
      return radius;
   }

   
}
