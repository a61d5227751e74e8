package com.norratro.maths.function;

import java.util.Arrays;

/**Semicircle function for fitting peaks.
 * Parameters = centre, radius, height (of the centre point).
 * Function is zero when abs(x-centre) >= radius. 
 * Will NOT integrate to 1, but integrates to
 * {@code pi*radius*height/2}.
 */
public class Semicircle implements DoubleFunctionWithParameters {

    /**Position of the centre in the parameters array*/
    public static final int CENTRE = 0;
    
    /**Position of the radius in the parameters array*/
    public static final int RADIUS = 1;
    
    /**Position of the maximum height in the parameters array*/
    public static final int HEIGHT = 2;
        
    /**Centre, radius and height*/
    private final double[] parameters;
    
    /**Creates Semicircle <i>member function</i> with the given parameters
     * @param parameters Centre, Radius and Height. There must be 3 entries but more
     * are allowed without warning.
     * @throws IllegalArgumentException if there are less than 3 parameters
     */
    public Semicircle(double[] parameters) throws IllegalArgumentException{
        if (parameters.length < 3){
            throw new IllegalArgumentException("Semicircle needs at least 3 parameters");
        }
        this.parameters = Arrays.copyOf(parameters, 3);
    }
    
    /**Creates a Semicircle with zero centre, unit radius and height 1.*/
    public Semicircle(){
        this(0, 1, 1);
    }
    
    /**Creates Semicircle with the given parameters
     * @param centre centre
     * @param radius radius
     * @param height height of the centre
     */
    public Semicircle(double centre, double radius, double height){
        this (new double[]{centre, radius, height});
    }
    
    @Override
    public double applyWithParameters(double x, double[] parameters) {
        // A radius of 0 makes this NaN or infinite, which falls through to 0 or NaN.
        double distanceFromCentre = Math.abs(x - parameters[CENTRE])/parameters[RADIUS];
        if (distanceFromCentre >= 1){
            return 0;
        }
        // Only points strictly inside the radius reach here, so the square root argument is
        // positive.
        return parameters[HEIGHT] * Math.sqrt(1 - distanceFromCentre*distanceFromCentre);
    }
    
    @Override
    public double applyPrimitive(double x) {
        return applyWithParameters(x, parameters);
    }

    @Override
    public int getParameterDimension() {
        return 3;
    }
    
    /**@return position of the peak centre*/
    public double getCentre(){
        return parameters[CENTRE];
    }
    
    /**@return radius*/
    public double getRadius(){
        return parameters[RADIUS];
    }
    
    /**@return maximum height of the distribution*/
    public double getHeight(){
        return parameters[HEIGHT];
    }
        
    @Override
    public Double transform(Double input) {
        return applyPrimitive(input);
    }
    
    @Override
    public String toString(){
        //E.g. Semicircle, centre 26.2, radius 2.0, height 14673.0
        return "Semicircle, centre " + getCentre() + ", radius " + getRadius() + 
                ", height " + getHeight(); 
    }
}
