package com.norratro.maths.function;

/**
 * Function that returns a constant value for all inputs.
 */
public class ConstantFunction implements DoubleFunctionWithParameters {
    
    /**Value that this function returns*/
    private final double constant;
    
    /**Creates a function that equals the given value regardless of input*/
    public ConstantFunction(double constant){
        this.constant = constant;
    }

    public double applyPrimitive(double x) {
        return constant;
    }

    /**
     * Ignores the stored constant; the value comes only from parameters[0], so a null or empty
     * array throws.
     */
    public double applyWithParameters(double x, double[] parameters) {
        return parameters[0];
    }

    public int getParameterDimension() {
        return 1;
    }

    @Override
    public Double transform(Double input) {
        return constant;
    }
    
}
