package com.norratro.maths.function;

import com.norratro.maths.curve.CurveUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.tornetro.properties.change.Immutable;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**Function that represents a cubic spline function, based on fitting a set of data values.
 * Outside the interval of the knot points it is linear, using the given
 * gradients before the first and after the last knot point.
 */
public class Spline implements DoubleFunctionWithParameters, Immutable {

    /**Gradient of the spline before the first knot point (if more than one).
     * dy/dx
     */
    double preGradient;
    
    /**Gradient of the spline after the end knot point (if more than one).
     * dy/dx
     */
    double postGradient;
    
    /**x-component of the knot points*/
    double[] x;
    
    /**y-component of the knot points*/
    double[] y;
    
    //Internal ivars, in 1-based notation
    double[] h;
    double[] a;
    
    /**Count of points*/
    int pointCount;

    /**Creates a Spline from the given knot points, using the mean overall gradient
     * before and after the knot points, calculated as (end.y - start.y)/(end.x-start.x).
     * @param points that make up this spline, sorting by x is not required.
     * There must be at least two points with distinct values.
     */
    public Spline(final List<Vec> points){
        this(points, meanGradient(points));
    }
    
    /**Creates a Spline from the given knot points, using the same gradient
     * before and after the knot points.
     * @param points that make up this spline, sorting by x is not required.
     * There must be at least two points with distinct values.
     * @param gradient spline gradient before and after the first point
     * (if more than one)
     */
    public Spline(final List<Vec> points, double gradient){
        this(points, gradient, gradient);
    }

    /**Finds the gradient between the points with the lowest and highest x
     * 
     * @param points
     * @return mean gradient dy/dx
     * @throws IndexOutOfBoundsException if no points
     */
    public static double meanGradient(final List<Vec> points) {
        Vec first = points.get(0);
        Vec last = first;
        for (Vec point : points) {
            if (point.x() <= first.x()) first = point;
            if (point.x() >= last.x()) last = point;
        }
        return Vecs.gradient(first, last);
    }

    /**Creates a spline from a curve, using the gradients of its first and
     * last segments before and after the knot points.
     * 
     * @param curve curve points, not necessarily ordered.
     * @return a spline using the first segment gradient before and the last
     * segment gradient after.
     */
    public static Spline createWithGradientsFromLastSegment(
        List<Vec> curve
    ) {
        //Sort by x, then use the first and last segments for the gradients
        curve = CurveUtils.sortCurve(curve, 0);
        double preGradient = 0;
        double postGradient = 0;

        if (curve.size() > 1) {
            preGradient = Vecs.gradient(curve.get(0), curve.get(1));
            postGradient = Vecs.gradient(
                curve.get(curve.size() - 2), curve.get(curve.size() - 1)
            );
        }

        //Generate Spline
        Spline segStart = new Spline(curve, preGradient, postGradient);
        return segStart;
        
    }
    
    /**Creates a Spline from the given knot points.
     * @param points that make up this spline, sorting by x is not required.
     * There must be at least two points, up to any number.
     * @param preGradient spline gradient before the first point
     * (if more than one)
     * @param postGradient spline gradient after the last point
     */
    public Spline(final List<Vec> points, 
            double preGradient, double postGradient){
        this.preGradient = preGradient;
        this.postGradient = postGradient;
        
        //Fill in a sorted map
        SortedMap<Double, Double> orderedPoints = new TreeMap<>();
        for (Vec point : points){
            // Points with equal x collapse to one knot, keeping the last y seen for that x.
            orderedPoints.put(point.x(), point.y());
        }
        pointCount = orderedPoints.size();
        
        // a holds the second derivatives at the knots; ends stay 0, a natural spline.
        a = new double[pointCount];
        h = new double[pointCount];
        x = new double[pointCount];
        y = new double[pointCount];
        
        //Convert the map to arrays
        int i = 0;
        for (Map.Entry<Double, Double> point : orderedPoints.entrySet()){
            x[i] = point.getKey();
            y[i] = point.getValue();
            i++;
        }
                
        // With one knot no intervals exist and evaluation returns the constant y.
        if (pointCount > 1){
            //Interval widths
            for (i = 1; i <= pointCount - 1; i++){
                // h[0] is never set; intervals use 1-based h[i] = x[i] - x[i-1].
                h[i] = x[i] - x[i -1];
            }
            if (pointCount > 2){
                //Construct vectors of tridiagonal matrix
                double b[] = new double[pointCount-1];
                double v[] = new double[pointCount-1];
                double u[] = new double[pointCount-1];            
                for (i = 1; i <= pointCount-2; i++){
                    b[i] = (h[i] + h[i+1])/3;
                    u[i] = h[i+1]/6;
                    v[i] = h[i]/6;
                    // Right-hand side is the change in slope across knot i, solved in place into
                    // a[i].
                    a[i] = (y[i+1]-y[i])/h[i+1] - (y[i]-y[i-1])/h[i];
                }

                //Solve tridiagonal system
                solveTridiag(v, b, u, a, pointCount-2);
            }
        }
    }
    
    /**Solves tridiagonal matrix system Tx = y by LU decomposition,
     * using 1-based indices 1,...,n.
     *
     * @param v lower diagonal elements
     * @param b diagonal elements
     * @param u upper diagonal elements
     * @param a x vector, overwritten with solution
     * @param n number of equations used (remaining elements are not overwritten)
     */
    static void solveTridiag(double[] v, double[] b, double[] u, 
            double[] a, final int n){
	  int j;
          
        //Decomposition, overwrite the v array with multipliers
        for (j = 2; j <= n; j++)   {
            // v is overwritten with multipliers and b with the reduced diagonal, so the arrays are
            // not reusable.
            v[j] /= b[j-1];
            b[j] -= v[j]*u[j-1];
            a[j] -= v[j]*a[j-1];
        }

        //Backsubstitution
        a[n] /= b[n];  //Solve U*x=a
        for (j = n-1; j >= 1; j--)   {
            a[j]  = (a[j] - u[j]*a[j+1])/b[j];
        }
    }
    
    public double applyPrimitive(double x) {
        // With zero knots this falls through and x[0] throws.
        if (pointCount == 1){
            return y[0];
        }
        
        if (x <= this.x[0]){
            return y[0] + (x - this.x[0]) * preGradient;
        }
        else if (x >= this.x[pointCount - 1]){
            return y[pointCount-1] + (x - this.x[pointCount - 1]) * postGradient;
        }
        
        //Find interval for given x
        int i = 0;
        while (this.x[i] < x) i++;
        
        //x is between x_i-1 and x_i
        double xIMinusX = x - this.x[i-1];
        double xMinusI = this.x[i] - x;
                
        //Construct spline function
        double y = ((-a[i-1]/6.0)*(xMinusI + h[i])*xIMinusX + this.y[i-1])*xMinusI
            + ((-a[i]/6.0)*(xIMinusX + h[i])*xMinusI + this.y[i])*xIMinusX;
        
        y = y/h[i];
        
        return y;
    }
    
    @Override
    public double applyWithParameters(double x, double[] parameters) {
        return applyPrimitive(x);
    }

    @Override
    public int getParameterDimension() {
        return 0;
    }
    
    @Override
    public Double transform(Double input) {
        return applyPrimitive(input);
    }
}
