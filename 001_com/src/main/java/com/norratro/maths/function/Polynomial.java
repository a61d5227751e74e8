package com.norratro.maths.function;

import com.norratro.maths.util.MathsUtils;

import java.util.Arrays;
import java.util.List;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**Real-valued polynomial with coefficients set
 * 
 */
public class Polynomial implements DoubleFunctionWithParameters {

    /**Parameters is just the list of coefficients, so all powers up to 
     * parameters.length - 1 
     */
    private final double[] parameters;
    
    /**Creates Polynomial function with the given coefficients. The power is 
     * determined by the number of coefficients. For instance, 
     * a quadratic can be given by {a, b, c} which corresponds to 
     * a + bx + cx^2.
     * 
     * @param parameters coefficients from low to high power
     */
    public Polynomial(double... parameters){
        // Copying keeps later changes to the caller's array out of this polynomial.
        this.parameters = Arrays.copyOf(parameters, parameters.length);
    }
    
    /**Creates Polynomial function with the given coefficients. The power is 
     * determined by the number of coefficients. For instance, 
     * a quadratic can be given by {a, b, c} which corresponds to 
     * a + bx + cx^2.
     * 
     * @param parameters coefficients from low to high power
     */
    public Polynomial(List<Double> parameters){
        this(MathsUtils.toArray(parameters));
    }
    
    @Override
    public double applyPrimitive(double x) {
        return applyWithParameters(x, parameters);
    }

    @Override
    public double applyWithParameters(double x, double[] parameters) {
        if (parameters.length == 0){
            return 0;
        }
        
        double fx = parameters[0];
        // Powers are built by repeated multiplication, so x^i is never recomputed with Math.pow.
        double factorOfX = x;
        for (int i = 1; i < parameters.length; i++){
            fx += factorOfX * parameters[i];
            factorOfX *= x;
        }       
        
        return fx;
    }
    
    /**@return degree = parameterDimension*/
    public int degree(){
        // Returns the coefficient count, which is one more than the mathematical degree, e.g. 3
        // for a quadratic.
        return parameters.length;
    }

    @Override
    public int getParameterDimension() {
        return parameters.length;
    }
    
    public double parameter(final int p){
        return parameters[p];
    }
    
    @Override
    public Double transform(Double input) {
        return applyPrimitive(input);
    }
    
    /**Fits a quadratic through three points, then finds the coefficients of
     * y = a + bx + cx^2
     * @param start first Vec to fit to
     * @param middle point on the curve for the model to go through
     * @param end last Vec to fit to
     * @return quadratic Polynomial with coefficients a, b, c
     */
    public static Polynomial quadraticFromThreePoints(
        Vec start, Vec middle, Vec end){
        //Positions of the start and end Vecs relative to the middle
        Vec startRelative = Vecs.subtract(start, middle);
        Vec endRelative = Vecs.subtract(end, middle);
        double x0 = startRelative.x();
        double y0 = startRelative.y();
        double x1 = endRelative.x();
    
        //Fit y = b*u + a*u^2 through the relative points, where u = x - middle.x
        double b = (x1*x1*y0 - x0*x0*endRelative.y()) / (x0*x1*x1 - x1*x0*x0);
        double a = (y0 - b*x0)/(x0*x0);
        
        //Expand in powers of x
        double xV = middle.x();
        double yV = middle.y();
        // Expanding a(x - xV)^2 + b(x - xV) + yV gives these constant, linear and squared
        // coefficients.
        return new Polynomial(a*xV*xV - b*xV + yV, b - 2*a*xV, a);
    }
        
    @Override
    public String toString(){
        //E.g. Polynomial, 0.0 + 50.0*x^1 + -0.3*x^2
        StringBuffer description = new StringBuffer("Polynomial, ");
        // degree() counts coefficients, so every coefficient is printed once.
        for (int p = 0; p < degree(); p++){
            if (p != 0) {
                description.append(" + ");
            }
            description.append(parameter(p));
            if (p != 0){
                description.append("*x^");
                description.append(p);
            }
        }
        return description.toString();
    }
}
