package com.norratro.maths.curve;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**Least-squares processing of digital data using the current point and the
        points after it, so the current point is the left edge of the local model
 */
public class SavitskyGolayLeftEdgeFilter {

    /**Distance between lattice points*/
    double h;
    
    /**Number of points used in the model*/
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

    /**Creates a filter with the given local model size and degree, and 
     * specific interval between points.
     * 
     * @param m number of points, starting at the current point, used
     * to create the local model
     * @param degree lowest order of the local model
     * @param h interval between data points, for calculating derivatives
     */
    public SavitskyGolayLeftEdgeFilter(
            int m, int degree, double h
    ){
        this.m = m;
        this.k = degree;
        this.h = h;
        
        //Calculate convolution matrix for least squares fitting
        //X
        Matrix X = new Matrix(m, k + 1);
        for (int row = 0; row < m; row++){
            // Abscissae start at 0 at the current point, so row p of C gives the coefficient of
            // x^p at the left edge.
            double x = row;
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
        // Entry i holds (i+1)!/h^(i+1), converting an index-unit coefficient to a derivative in x
        // units; the int factorial overflows above degree 12.
        int factorial = 1;
        double hPower = 1;
        for (int i = 0; i < k; i++){
            factorial *= (i + 1);
            hPower *= h;
            derivativeCoefficients[i] = factorial / hPower;
        }
    }

    /**Produces the least-squares filtered smoothhed point from the given point
     * 
     * @param curve points Vecs that do not need to be sorted
     * @param point index of the point (left edge of filtering)
     * @return filtered y value
     */
    public double filter(List<Vec> curve, int point){
        return filter(curve, point, 0);
    }

    /**Produces the N^th derivative of the least-squares polynomial fitted 
     * at this point.
     * 
     * @param curve points Vecs that do not need to be sorted
     * @param point index of the point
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
        double derivativeY = 0;
        
        //Multiply C X y
        for (int row = 0; row < m; row++){
            // Requires 0 <= point and point + m - 1 < curve.size(), else get throws
            // IndexOutOfBoundsException.
            double yR = curve.get(point + row).y();
            derivativeY += (C.get(convolutionRow, row) * yR);
        }
        
        //Handle scaling by step size
        if (derivative == 0){
            return derivativeY;
        }
        else {
            return derivativeY * derivativeCoefficients[derivative - 1];
        }
    }
    
    /**Applies the filter to a Vec curve, which must have at least m - 1
     * extra points
     * 
     * @param curve
     * @param derivative which derivative to calculate
     * @return a List of Vecs, of size curve.size() - (m - 1).
     * Throws an exception if the curve is too small.
     */
    public List<Vec> filterCurve(List<Vec> curve, int derivative){
        int size = findSize(curve);
        if (size < 1) {
            throw new IllegalArgumentException(
                "Input curve size " + curve.size() + " gives too few points"
                + " after removing m - 1 points ( = " 
                + (m - 1) + " points)"
            );
        }
        List<Vec> filtered = new ArrayList<>(size);
        // Output index i is the fit at input index i, so the last m - 1 inputs are not filtered.
        for (int i = 0; i < size; i++){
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
        return curve.size() - (m-1);
    }
    
    /**@return true if the curve is of sufficient size to be filtered, false
     * if it is too small and cannot be filtered.
     * @param curve input curve
     */
    public boolean curveSizeSufficient(List<Vec> curve){
        return (findSize(curve) >= 1);
    }
    
    /**Applies the filter to a Vec curve, which must have at least m - 1
     * extra points
     * 
     * @param curve
     * @return a List of Vecs, of size curve.size() - (m - 1).
     * Throws an exception if the curve is too small.
     */
    public List<Vec> filterCurve(List<Vec> curve){
        return filterCurve(curve, 0);
    }

    /**Applies the filter to a Vec curve, retaining the same number of Vecs
     * as the original curve. The edge of the curve is copied directly.
     * The returned length will be curve.size().
     * @param curve input
     * @return output smoothed curve
     */
    public List<Vec> filterAndFillCurve(List<Vec> curve) {
        if (findSize(curve) < 1){
            //Too few, return directly
            return new ArrayList<>(curve);
        }
        List<Vec> filteredCurve = filterCurve(curve, 0);
                
        //Add end
        for (int i = curve.size() - (m - 1); i < curve.size(); i++){
            filteredCurve.add(i, 
                Vecs.xy(
                    curve.get(i).x(),
                    curve.get(i).y()
                )
            );
        }
        
        return filteredCurve;
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        List<Vec> test = new ArrayList<>();
        test.add(Vecs.xy(0, 3.1));
        test.add(Vecs.xy(1, 5.4));
        test.add(Vecs.xy(2, 4.5));
        test.add(Vecs.xy(3, 5.9));
        test.add(Vecs.xy(4, 6));
        // Five points with degree 1 fit a straight line; filter at 0 prints the line value at x =
        // 0.
        SavitskyGolayLeftEdgeFilter sgf = 
            new SavitskyGolayLeftEdgeFilter(5, 1, 1.0);
        System.out.println(sgf.filter(test, 0));
    }
}
