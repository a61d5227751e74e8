/*
 * Least-squares straight-line fit of array values against their indices, with the constant and
 * slope stored in public fields. The fitting constructor also stores the sum of squared residuals
 * in err. Once fitted, valueAt, derivativeAt and integrate evaluate the line, and the no-argument
 * constructor gives the zero line.
 */
package com.norratro.pcr.analysis.fsodyecal.impl;

public class LinFit
{
    // Functional form of linear fit is
    // constantTerm + linearTerm * x
    public double constantTerm;
    public double linearTerm;
    public double err;

    public double valueAt(double x)
    {
        return constantTerm + linearTerm * x;
    }

    public double derivativeAt(double x)
    {
        // The slope is the same everywhere on a straight line, so x is unused.
        return linearTerm;
    }
    
    public LinFit()
    {
        this.constantTerm = 0.0;
        this.linearTerm = 0.0;
        this.err = 0.0;
    }
    
    /**
     * Integral of the fit from x0 to x
     */
    public double integrate(double x0, double x)
    {
        // Example: constant 1 and slope 2 from 0 to 2 gives 1*2 + 2*(4-0)/2 = 6.
        return constantTerm * (x - x0) + linearTerm * (x * x - x0 * x0) / 2.0;
    }

    /**
     * Perform y = linearTerm*x + constantTerm regression over the indices start to end inclusive. Error is set
     * as sum-of-squared-deviations.
     */
    public LinFit(double[] y, int start, int end)
    {
        if (y.length <= 1) { System.out.println("Error in LinFit : insufficient data"); }
        // These checks only print and then the fit goes on; with end equal to start the
        // denominator below is 0, giving NaN or infinite terms.
        if (start < 0 || end < 0 || end <= start || end >= y.length || start >= y.length) { 
            System.out.println("Error in LinFit : invalid indices [" + start + "," + end + "] for data size " + y.length); 
        }

        double Sx = 0.0;
        double Sy = 0.0;
        double Sxx = 0.0;
        double Syy = 0.0;
        double Sxy = 0.0;
        for (int i = start; i <= end; i++)
        {
            // The x value of each point is its array index, so the slope is per index step, not
            // per any physical unit.
            double x = i;
            double y_ = y[i];
            Sx += x;
            Sy += y_;
            Sxx += x * x;
            Syy += y_ * y_;
            Sxy += x * y_;
        }
        int N = end - start + 1;
        // Example: y = {1,3,5} over 0..2 gives N=3, Sx=3, Sy=9, Sxx=5, Sxy=13, so slope
        // (39-27)/(15-9) = 2 and constant (9-6)/3 = 1, with err 0.
        linearTerm = (Sxy * N - Sx * Sy) / (Sxx * N - Sx * Sx);
        constantTerm = (Sy - linearTerm * Sx) / N;
        // Compute error
        err = 0.0;
        for (int i = start; i <= end; i++)
        {
            double x = i;
            double y_ = y[i];
            err += Math.pow(y_ - valueAt(x), 2.0);
        }
    }

    public LinFit(double[] y)
    {
        // Fits the whole array; an array with one element gives 0/0, so both terms are NaN.
        this(y, 0, y.length - 1);
    }
}
