package com.norratro.maths.function;

import org.tornetro.transformer.Transformer;

/**Function that takes one double-valued (primitive type) input and returns 
 * a double-valued output
 */
public interface DoubleFunction extends Transformer<Double, Double> {
        
    /**Applies the function to find the output y given an input x.
     * 
     * @param x 
     * @return function evaluated at x
     */
    public double applyPrimitive(double x);

}
