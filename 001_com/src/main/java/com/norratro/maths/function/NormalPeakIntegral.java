package com.norratro.maths.function;

import com.norratro.maths.interval.Interval;
import com.norratro.maths.interval.IntervalDefault;

import java.util.Arrays;

/**Normal PeakIntegral transfer function (the integral of a normal distribution) for fitting.
 * 
 * Implemented as the "erf" function (integral of a Gaussian function)
 * with zero bias, scale = sqrt(2)*SD and half amplitude = half the peak area
 * (will not necessarily integrate to 1 if unit = 1)
 */
public class NormalPeakIntegral implements DoubleFunctionWithParameters {

    /**Position of the mean*/
    public static final int MEAN = 0;
    
    /**Position of the standard deviation in the parameters array*/
    public static final int STANDARD_DEVIATION = 1;
    
    /**Position of the maximum height in the parameters array*/
    public static final int HEIGHT = 2;
        
    /**sqrt(-2*ln(1/2)), half-height radius per SD*/
    private final static double ROOT_MINUS_TWO_LN_OF_HALF =
        Math.sqrt(-2 * Math.log(0.5));
    
    /**sqrt(2*PI), normalization factor for Gaussian*/
    private final static double ROOT_TWO_PI =
        Math.sqrt(2 * Math.PI);
  
    /**sqrt(2), scale factor*/
    private final static double ROOT_TWO =
        Math.sqrt(2);
    
    /**Mean, SD and height*/
    private final double[] parameters;
    
    /**Creates Normal distribution <i>member function</i> with the given parameters
     * @param parameters Mean, SD and Height. Missing entries are set to 0.
     * @throws IllegalArgumentException if there are more than 3 parameters
     */
    public NormalPeakIntegral(double[] parameters) throws IllegalArgumentException{
        // Only arrays longer than 3 are rejected; shorter ones are padded with 0 by copyOf, so a
        // missing SD becomes 0 and evaluation divides by zero.
        if (parameters.length > 3){
            throw new IllegalArgumentException("Normal needs at least 3 parameters");
        }
        this.parameters = Arrays.copyOf(parameters, 3);
    }
    
    /**Creates a unit normal distribution integral transfer function with zero mean, unit SD and 
     * unit height = 1*/
    public NormalPeakIntegral(){
        this(0, 1, 1);
    }
    
    /**Creates normal distribution integral transfer function with the given parameters
     * @param mean peak mean
     * @param sd standard deviation
     * @param height maximum height, = 1/(sd*sqrt(2pi)) for a normal 
     * distribution but may be anything
     */
    public NormalPeakIntegral(double mean, double sd, double height) {
        this(new double[]{mean, sd, height});
    }
    
    @Override
    public double applyWithParameters(double x, double[] parameters) {
        // Scale is the full Gaussian area, so the result rises from 0 far below the mean to the
        // area far above it, and is half the area at the mean.
        double scale = parameters[HEIGHT] * parameters[STANDARD_DEVIATION] * ROOT_TWO_PI;
        // erf((x - mean)/(SD*sqrt 2)) maps the Gaussian to the error function; erf2 is the
        // lower-accuracy form used here.
        return scale * ( 1 + erf2((x - parameters[MEAN])/parameters[STANDARD_DEVIATION]/ROOT_TWO) ) / 2;
    }
    
    @Override
    public double applyPrimitive(double x) {
        return applyWithParameters(x, parameters);
    }

    @Override
    public int getParameterDimension() {
        return 3;
    }
    
    /**@return position of the peak mean*/
    public double getMean(){
        return parameters[MEAN];
    }
    
    /**@return standard deviation*/
    public double getStandardDeviation(){
        return parameters[STANDARD_DEVIATION];
    }
    
    /**@return maximum height of the distribution*/
    public double getHeight(){
        return parameters[HEIGHT];
    }
    
    /**Creates a normal distribution integral transfer function with unit total area
     * @param mean mean
     * @param standardDeviation standard deviation
     * @return integral transfer function
     */
    public static NormalPeakIntegral makeUnitAreaIntegral(double mean, double standardDeviation){
        double height = 1.0/(standardDeviation*ROOT_TWO_PI);
        return new NormalPeakIntegral(mean, standardDeviation, height);
    }
         
    /**Finds an Interval that contains the mean, which 
     * spans values at which the peak is at or above
     * half the maximum height
     * @return half-height Interval
     */
    public Interval halfHeightInterval(){
        double mean = getMean();
        double halfHeightRadius = halfHeightRadius();
        Interval plotRange = 
            new IntervalDefault(
                mean - halfHeightRadius,
                mean + halfHeightRadius
            );
        return plotRange;
    }
    
    /**@return SD * sqrt(-2 ln(0.5)), the size of the radius
     * in x units at which the peak is at half the maximum height*/
    public double halfHeightRadius(){
        // This is the half-height radius of the underlying Gaussian, not of this integral curve.
        return getStandardDeviation() * ROOT_MINUS_TWO_LN_OF_HALF;
    }
    
    /**@return total area under the Gaussian curve (infinite limits)*/
    public double getArea(){
        return getHeight()*getStandardDeviation()*ROOT_TWO_PI;
    }
    
    /**@return a copy of this normal function with maximum height adjusted
     * to 1/(sd*sqrt(2pi))
     */
    public NormalPeakIntegral normalDistribution(){
        return new NormalPeakIntegral(
            getMean(),
            getStandardDeviation(),
            1.0/(getStandardDeviation()*ROOT_TWO_PI)
        );
    }

    @Override
    public Double transform(Double input) {
        return applyPrimitive(input);
    }
    
    @Override
    public String toString(){
        //E.g. Normal peak Integral, mean 26.2, SD 2.0, height 14673.0
        return "Normal peak Integral, mean " + getMean() + ", SD " + getStandardDeviation() + 
                ", height " + getHeight(); 
    }

    /**Error function approximation
     * @param z
     * @return approximation of erf(z)
     */
    public static double erf(double z){
        // Result is odd in z: the formula is computed for |z| and its sign is restored at the end.
        double t = 1d/(1.0+0.5*Math.abs(z));
        double ans = 1-t*Math.exp( -z*z -1.26551223 +
            t*( 1.00002368+
            t*( 0.37409196+ 
            t*( 0.09678418+ 
            t*(-0.18628806+ 
            t*( 0.27886807+ 
            t*(-1.13520398+ 
            t*( 1.48851587+ 
            t*(-0.82215223+ 
            t*( 0.17087277))))))))));
            if (z >= 0) return ans; else return -ans;			}
   
    /**Simpler error function approximation*/
    public static double erf2(double z){
        double t, ans;
        t = 1.0/(1.0+0.47047*Math.abs(z));
        // Three-term rational approximation on |z| with t = 1/(1 + 0.47047|z|); sign is restored
        // below.
        ans = 1 -  t * (0.3480242 + t * (-0.0958798 + t * (0.7478556))) * Math.exp(-z * z);

        if (z >= 0) 
            return ans; 
        else 
            return -ans;			
    }
}
