package com.norratro.pcr.analysis.hrmauto.impl;

import com.norratro.maths.function.ConstantFunction;
import com.norratro.maths.function.DoubleFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates the mean of the functions 
 *
 */
public class MeanFunction implements DoubleFunction {

    /** List of internal functions */
    private final List<DoubleFunction> functions;
    
    /** Number of internal functions to use */
    private final double count;
    
    /**
     * Creates a new MeanFunction given a list of {@link DoubleFunction}
     * 
     * @param inputFunctions
     *          The list of functions over which to calculate the mean
     */
    public MeanFunction(List<? extends DoubleFunction> inputFunctions) {
        // Copies the input so later changes to the caller's list do not affect the mean.
        functions = new ArrayList<DoubleFunction>(inputFunctions);
        if(functions.isEmpty()) {
            // An empty input becomes a single zero function, so the mean is 0 rather than 0/0
            // giving NaN.
            functions.add(new ConstantFunction(0d));
        }
        // Held as a double so the division below is floating point; always at least 1.
        count = functions.size();
    }
    
    @Override
    public Double transform(Double x) {
        return applyPrimitive(x);
    }

    @Override
    public double applyPrimitive(double x) {
        double total = 0;
        for(DoubleFunction df : functions) {
            total += df.applyPrimitive(x);
        }
        // Example: functions giving 2, 4 and 9 at x yield 15 / 3 = 5.
        return (total / count);
    }

}
