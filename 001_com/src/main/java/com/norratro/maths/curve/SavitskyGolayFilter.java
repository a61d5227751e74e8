package com.norratro.maths.curve;

import Jama.Matrix;

import com.norratro.maths.function.Polynomial;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**Savitsky-Golay filter for smoothing data.
 * 
 * Savitsky-Golay filtering applies local least-squares regression to any
 * number of lattice points. If higher derivatives are needed, more neighbours
 * is good. To use this filter, first choose the number to include on both
 * sides, then choose the lowest order that models the data accurately.
 */
public class SavitskyGolayFilter {

    /**Distance between lattice points*/
    double h;
    
    /**Number of neighbours on both sides m = 2*neighbours + 1*/
    int neighbours;
    
    /**Number of points used in the model = 2*neighbours + 1*/
    int m;
        
    /**Polynomial degree of the local model*/
    int k;
    
    /**Convolution matrix for least-squares fitting*/
    Matrix C;
    
    /**Coefficients the derivatives*/
    double[] derivativeCoefficients;
    
    /**@return interval between the filtered points*/
    public double getInterval(){
        return h;
    }
    
    /**@return degree of the local polynomial fitted*/
    public int getDegree(){
        return k;
    }
    
    /**@return number of points used in the local model*/
    public int getM(){
        return m;
    }
    
    /**@return neighbours on both sides used in the local model*/
    public int getNeighbours(){
        return neighbours;
    }
    
    /**Creates a filter with the given local model size and degree, and 
     * specific interval between points.
     * 
     * @param neighbours number of points used on both sides of the current point
     * to create the local model
     * @param degree lowest order of the local model
     * @param h interval between data points, for calculating derivatives
     */
    public SavitskyGolayFilter(
            int neighbours, int degree, double h
    ){
        this.neighbours = neighbours;
        // Window size is always odd so the fitted point sits exactly in the middle; neighbours = 2
        // gives m = 5.
        this.m = neighbours * 2 + 1;
        this.k = degree;
        this.h = h;
        
        //Calculate convolution matrix for least squares fitting
        //X
        Matrix X = new Matrix(m, k + 1);
        for (int row = 0; row < m; row++){
            // Abscissae are centred on the filtered point, x = -neighbours..+neighbours, so row p
            // of C gives the coefficient of x^p at the centre itself.
            double x = row - neighbours;
            for (int pow = 0; pow < k + 1; pow++){
                X.set(
                    row, pow,
                    Math.pow(x, pow)
                );
            }
        }
        //Xt
        Matrix Xt = X.transpose();
        //C = inv(Xtr*X)*Xtr
        C = Xt.times(X).inverse().times(Xt);
        
        //Calculate derivative coefficients
        derivativeCoefficients = new double[k];
        // The fit is in index units, so the p-th derivative in x units is p! * coeff_p / h^p;
        // entry i holds (i+1)!/h^(i+1). With h = 0.5, entry 1 is 2/0.25 = 8.
        int factorial = 1;
        double hPower = 1;
        for (int i = 0; i < k; i++){
            // Factorial is an int, so it overflows for degrees above 12.
            factorial *= (i + 1);
            hPower *= h;
            // Integer factorial is widened to double before the division, so no integer truncation
            // occurs here.
            derivativeCoefficients[i] = factorial / hPower;
        }
    }

    /**Produces the least-squares filtered smoothhed point from the given point
     * 
     * @param curve points Vecs that do not need to be sorted
     * @param point index of the point (centre of filtering)
     * @return filtered y value
     */
    public double filter(List<Vec> curve, int point){
        return filter(curve, point, 0);
    }

    /**Produces the N^th derivative of the least-squares polynomial fitted 
     * at this point.
     * 
     * @param curve points Vecs that do not need to be sorted
     * @param point index of the point (centre of filtering)
     * @param derivative which derivative to retrieve, starting at 0 (raw).
     * @return filtered derivative value
     */
    public double filter(List<Vec> curve, int point, int derivative){
        //Check that this derivative can be inferred from the model
        if (derivative < 0 || derivative > k){
            //Cannot process
            throw new IllegalArgumentException(
                "Cannot calculate derivative " + derivative + " using a filter"
                + " of degree " + k
            );
        }
        
        //Multiply the appropriate row row
        int convolutionRow = derivative;
        // Only curve order by index matters here; points are taken by list position, not sorted by
        // x, so the spacing h is assumed uniform.
        double derivativeY = 0;
        
        //Multiply C X y
        for (int row = 0; row < m; row++){
            // point must satisfy neighbours <= point < size - neighbours, or get throws
            // IndexOutOfBoundsException.
            double yR = curve.get(point + (row - neighbours)).y();
            derivativeY += (C.get(convolutionRow, row) * yR);
        }
        
        //Handle scaling by step size
        if (derivative == 0){
            return derivativeY;
        }
        else {
            // Derivative 0 has no scale entry, so the array is indexed from derivative 1.
            return derivativeY * derivativeCoefficients[derivative - 1];
        }
    }
    
    /**Gets the coefficient of the x^n term of the least-squares polynomial 
     * fitted at this point.
     * 
     * @param curve points Vecs that do not need to be sorted
     * @param point index of the point (centre of filtering)
     * @param power power component of interest, 0 to get the constant term
     * @return coefficient of the given power
     */
    public double coefficient(List<Vec> curve, int point, int power){
        //Check that this power can be inferred from the model
        if (power < 0 || power > k){
            //Cannot process
            throw new IllegalArgumentException(
                "Cannot calculate coefficient " + power + " using a filter"
                + " of degree " + k
            );
        }
        
        //Multiply the appropriate row row
        int convolutionRow = power;
        double coefficient = 0;
        
        //Multiply C X y
        for (int row = 0; row < m; row++){
            // The coefficient is in index units around the centre point, not scaled by h, unlike
            // filter.
            double yR = curve.get(point + (row - neighbours)).y();
            coefficient += (C.get(convolutionRow, row) * yR);
        }
        
        return coefficient;
    }

    /**Gets the coefficient of all the x^n terms of the least-squares polynomial 
     * fitted at this point. Index in the list equals the power.
     * 
     * @param curve points Vecs that do not need to be sorted
     * @param point index of the point (centre of filtering)
     * @return coefficients from low to high power
     */
    public List<Double> coefficients(List<Vec> curve, int point){
        List<Double> coefficients = new ArrayList<>(k + 1);
        for (int i = 0; i <= k; i++){
            coefficients.add(coefficient(curve, point, i));
        }
        return coefficients;
    }
    
    /**Applies the filter to a Vec curve, which must have at least 2*neighbours
     * extra points
     * 
     * @param curve
     * @return a List of Vecs, of size curve.size() - 2*neighbours.
     * The first Vec corresponds to curve.get(neighbours), so stops 
     * <i>neighbours</i> points before the end of the input curve.
     * Throws an exception if the curve is too small.
     * @param derivative which derivative to calculate
     */
    public List<Vec> filterCurve(List<Vec> curve, int derivative){
        int size = findSize(curve);
        if (size < 1) {
            throw new IllegalArgumentException(
                "Input curve size " + curve.size() + " gives too few points"
                + " after removing 2*neighbours points ( = " 
                + (2*neighbours) + " points)"
            );
        }
        List<Vec> filtered = new ArrayList<>(size);
        // Output index j corresponds to input index j + neighbours, the first point with a full
        // window.
        for (int i = neighbours; i < neighbours + size; i++){
            //New y value given x
            filtered.add(
                Vecs.xy(
                    curve.get(i).x(),
                    filter(curve, i, derivative)
                )
            );
        }
        return filtered;
    }

    private int findSize(List<Vec> curve) {
        return curve.size() - 2*neighbours;
    }
    
    /**@return true if the curve is of sufficient size to be filtered, false
     * if it is too small and cannot be filtered.
     * @param curve input curve
     */
    public boolean curveSizeSufficient(List<Vec> curve){
        return (findSize(curve) >= 1);
    }
    
    /**Applies the filter to a Vec curve, which must have at least 2*neighbours
     * extra points
     * 
     * @param curve
     * @return a List of Vecs, of size curve.size() - 2*neighbours.
     * The first Vec corresponds to curve.get(neighbours), so stops 
     * <i>neighbours</i> points before the end of the input curve.
     * Throws an exception if the curve is too small.
     */
    public List<Vec> filterCurve(List<Vec> curve){
        return filterCurve(curve, 0);
    }

    /**Applies the filter to a Vec curve, but instead of dropping data points,
     * extrapolates the local polynomials fitted at the two edges.
     * @param curve input
     * @return a smoothed version of the curve, of the same size as the input
     */
    public List<Vec> filterCurveAllPoints(List<Vec> curve) {
        List<Vec> smooth = new ArrayList<>(curve.size());
        
        //Left edge
        Polynomial leftEnd = new Polynomial(coefficients(curve, neighbours));
        // Extrapolated x offsets run -neighbours..-1 relative to the first centred point, matching
        // the index-unit fit, with x taken from the input at the same position.
        for (int i = 0; i < neighbours ; i++){
            Vec next = 
                Vecs.xy(
                    curve.get(smooth.size()).x(),
                    leftEnd.applyPrimitive(i - neighbours)
                );
            smooth.add(next);
        }
        
        //Middle
        smooth.addAll(filterCurve(curve));
        
        //Right edge
        Polynomial rightEnd = 
            new Polynomial(
                coefficients(curve, curve.size() - 1 - neighbours)
            );
        // Offsets 1..neighbours past the last centred point; smooth.size() tracks the input index
        // being filled.
        for (int i = 0; i < neighbours ; i++){
            Vec next = 
                Vecs.xy(
                    curve.get(smooth.size()).x(),
                    rightEnd.applyPrimitive(i + 1)
                );
            smooth.add(next);
        }
        
        return smooth;
    }

    /**Applies the filter to a Vec curve, retaining the same number of Vecs
     * as the original curve. The edges of the curve are copied directly.
     * The returned length will be curve.size().
     * @param curve input
     * @return output smoothed curve
     */
    public List<Vec> filterAndFillCurve(List<Vec> curve) {
        // Curves too short to filter are returned as a copy, not smoothed.
        if (findSize(curve) < 1){
            //Too few, return directly
            return new ArrayList<>(curve);
        }
        // The front points must be inserted first; the tail loop uses indices of the final list,
        // which are only correct once the front is in place.
        List<Vec> filteredCurve = filterCurve(curve, 0);
                
        //Add front and end
        for (int i = 0; i < neighbours; i++){
            filteredCurve.add(i, 
                Vecs.xy(
                    curve.get(i).x(),
                    curve.get(i).y()
                )
            );
        }
        // After the front is added the list holds size - neighbours entries, so index i is the
        // append position at each step.
        for (int i = curve.size() - neighbours; i < curve.size(); i++){
            filteredCurve.add(i, 
                Vecs.xy(
                    curve.get(i).x(),
                    curve.get(i).y()
                )
            );
        }
        
        return filteredCurve;
    }
    
}
