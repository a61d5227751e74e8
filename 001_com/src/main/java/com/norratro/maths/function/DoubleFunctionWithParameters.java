package com.norratro.maths.function;

/**Double function that includes constant parameters. For instance, a polynomial
 * function with parameters a, b, c has the form
 * <br>
 * y = a + b*x + c*x^2
 * <br>
 * or a Gaussian function of mean m, standard deviation s and height h has
 * a form
 * <br>
 * y = h exp( -((x - m)/s)^2/2 )
 * <br>
 * so it makes sense to have an independent function definition and a set
 * of parameters, so that the same form can be reused in different places.
 */
public interface DoubleFunctionWithParameters extends DoubleFunction{
    
    /**Finds the output y given an input x and a set of parameters.
     * When the parameter array is shorter than the the parameter dimension,
     * the remaining parameters can be set to default values (possibly 0).
     * Any extra parameters are ignored, so this can be faster to call.
     * 
     * @param x 
     * @param parameters parameter array, which may be null or shorter than 
     * the number required to fully specify the function.
     * @return function evaluated at x
     * @throws NullPointerException if parameters is null and parameter 
     * dimension is not 0
     */
    public double applyWithParameters(double x, double[] parameters);

    /**Number of parameters required to fully define this function.
     * Extra parameters are ignored and missing parameters are filled in 
     * 
     * @see applyWithParameters(double x, double[] parameters);
     * @return the dimension of parameter array required to calculate the 
     * function correctly
     */
    public int getParameterDimension();
}
