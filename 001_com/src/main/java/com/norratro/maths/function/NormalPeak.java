package com.norratro.maths.function;

import com.norratro.maths.interval.Interval;
import com.norratro.maths.interval.IntervalDefault;

import java.util.Arrays;

/**Normal distribution (=Gaussian peak) for fitting peaks
 * 
 */
public class NormalPeak implements DoubleFunctionWithParameters {

    /**Position of the mean*/
    public static final int MEAN = 0;
    
    /**Position of the standard deviation in the parameters array*/
    public static final int STANDARD_DEVIATION = 1;
    
    /**Position of the maximum height in the parameters array*/
    public static final int HEIGHT = 2;
        
    /**sqrt(-2*ln(1/2)), half-height radius per SD*/
    private final static double ROOT_MINUS_TWO_LN_OF_HALF =
        Math.sqrt(-2 * Math.log(0.5));
    
    /**sqrt(2*PI), normalization factor*/
    private final static double ROOT_TWO_PI =
        Math.sqrt(2 * Math.PI);
    
    /**Mean, SD and height*/
    private final double[] parameters;
    
    /**Creates Normal distribution <i>member function</i> with the given parameters
     * @param parameters Mean, SD and Height. There must be 3 entries but more
     * are allowed without warning.
     * @throws IllegalArgumentException if there are less than 3 parameters
     */
    public NormalPeak(double[] parameters) throws IllegalArgumentException{
        if (parameters.length < 3){
            throw new IllegalArgumentException("Normal needs at least 3 parameters");
        }
        // Extra parameters are dropped; copying also keeps later changes to the caller's array out
        // of this peak.
        this.parameters = Arrays.copyOf(parameters, 3);
    }
    
    /**Creates a normal distribution with zero mean, unit SD and unit height = 1*/
    public NormalPeak(){
        this(0, 1, 1);
    }
    
    /**Creates normal distribution with the given parameters
     * @param mean peak mean
     * @param sd standard deviation
     * @param height maximum height, or = 1/(sd*sqrt(2pi)) for a normal 
     * distribution
     */
    public NormalPeak(double mean, double sd, double height){
        this (new double[]{mean, sd, height});
    }
    
    /**Creates normal distribution with unit area
     * @param mean peak mean
     * @param sd standard deviation
     */
    public NormalPeak(double mean, double sd){
        // Height 1/(sd*sqrt(2 pi)) makes the area 1; sd = 2 gives height about 0.1995.
        this(mean, sd, 1.0/(sd*ROOT_TWO_PI));
    }
    
    /**Creates unit normal distribution with zero mean and the given SD
     * @param sd standard deviation
     */
    public NormalPeak(double sd){
        this(0, sd, 1.0/(sd*ROOT_TWO_PI));
    }
    
    @Override
    public double applyWithParameters(double x, double[] parameters) {
        // Uses parameters as passed, so an array shorter than 3 throws and SD 0 gives NaN or 0
        // values.
        return parameters[HEIGHT] * 
                Math.exp(
                    -0.5 * Math.pow(
                        (x - parameters[MEAN])/parameters[STANDARD_DEVIATION],
                        2.0
                    )
                );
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
        // sqrt(-2 ln 0.5) is about 1.1774, so SD 1 gives a full width at half height of about
        // 2.355.
        return getStandardDeviation() * ROOT_MINUS_TWO_LN_OF_HALF;
    }
    
    /**@return total area under the curve*/
    public double getArea(){
        // Area = height * SD * sqrt(2 pi); with SD 2 and height 1 this is about 5.013.
        return getHeight()*getStandardDeviation()*ROOT_TWO_PI;
    }
    
    /**@return a copy of this normal function with maximum height adjusted
     * to 1/(sd*sqrt(2pi))
     */
    public NormalPeak normalDistribution(){
        return new NormalPeak(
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
        //E.g. Normal peak, mean 26.2, SD 2.0, height 14673.0
        return "Normal peak, mean " + getMean() + ", SD " + getStandardDeviation() + 
                ", height " + getHeight(); 
    }
}
