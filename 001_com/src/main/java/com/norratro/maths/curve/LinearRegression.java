package com.norratro.maths.curve;

import com.norratro.maths.function.DoubleFunctionWithParameters;

import java.text.DecimalFormat;
import java.util.List;

import org.tornetro.properties.change.Immutable;
import org.tornetro.vector.Vec;

/**
 * An immutable least-squares line, y = offset + gradient * x, together with measures of its fit.
 */
public class LinearRegression implements Immutable, DoubleFunctionWithParameters
{
	/**
	 * These are the indexes into the parms array used by applyWithParameters.
	 */
	public static final int OFFSET = 0;
	public static final int GRADIENT = 1;
	/**
	 * Slope of the fit, i.e. the amount of y for each x in the x-y
	 */
	private final double gradient;
	private final double offset;
	private final double rSquared;
	private final double sse;
	private final double rmse;
	
	private static final DecimalFormat format = new DecimalFormat("0.00000"); 
	
	/**
	 * Perform a least squares regression to find a line that is the best fit to a set of data in a curve.
	 * @param curve
	 * @return
	 */
	public static LinearRegression on(List<Vec> curve)
	{
		//
		// Sigmas
		//
		double sigX = 0.0; 
		double sigY = 0.0;
		double sigXY = 0.0; 
		double sigX2 = 0.0; 
		double sigY2 = 0.0;
		double mx = 0.0;
		double my = 0.0;
		
		for (int i = 0; i < curve.size(); i++)
		{
			Vec v = curve.get(i);
			double x = v.x();
			double y = v.y();
			sigX += x;
			sigY += y;
			sigXY += x * y;
			sigX2 += x * x;
			sigY2 += y * y;
		}

		int n = curve.size();
		// These are the sums scaled by n, so that m = sxy / sx2. For example, the points (0,1) and
		// (2,5) give sxy 8, sx2 4 and m 2.
		double sxy = n * sigXY - sigX * sigY;
		double sx2 = n * sigX2 - sigX * sigX;
		double sy2 = n * sigY2 - sigY * sigY;
		
		// If every x is the same, sx2 is 0 and the fit gives NaN or Infinity. An empty curve also
		// gives NaN.
		double m = sxy / sx2;
		double c = (sigY - m * sigX) / n;
		
		// If every y is the same, sy2 is 0 and r² is NaN.
		double r2 = sxy * sxy / (sx2 * sy2);
		
		double sse = 0.0;
		for (int i = 0; i < curve.size(); i++)
		{
			Vec v = curve.get(i);
			double x = v.x();
			double y = v.y();
			double regression = c + m * x;
			double diff = y - regression;
			sse += diff * diff;
		}
		
		double rmse = Math.sqrt(sse / n);
		
		return new LinearRegression(c, m, r2, sse, rmse);
	}
	
	
	
	/**
	 * Perform a least squares regression to find a line that is the best fit to a set of data in a curve.
	 * This uses the square of the z component of each point as its weighting.
	 * 
	 * @param curve
	 * @return
	 */
	public static LinearRegression onWeighted(List<Vec> curve)
	{
		//
		// Sigmas
		//
		double sigWX = 0.0; 
		double sigWY = 0.0;
		double sigWXY = 0.0; 
		double sigWX2 = 0.0; 
		double sigWY2 = 0.0;
		
		double sigW = 0.0;
		
		for (int i = 0; i < curve.size(); i++)
		{
			Vec v = curve.get(i);
			double x = v.x();
			double y = v.y();
			double w = v.z();
			// For weighting
			w *= w; 
			// accumulate
			sigWX += w * x;
			sigWY += w * y;
			sigWXY += w * x * y;
			sigWX2 += w * x * x;
			sigWY2 += w * y * y;
			sigW += w;
		}

		
		double swxy = sigW * sigWXY - sigWX * sigWY;
		double swx2 = sigW * sigWX2 - sigWX * sigWX;
		double swy2 = sigW * sigWY2 - sigWY * sigWY;
		
		double m = swxy / swx2;
		double c = (sigWY - m * sigWX) / sigW;
		
		double r2 = swxy * swxy / (swx2 * swy2);
		
		double sse = 0.0;
		
		double sigW2 = 0.0;
		for (int i = 0; i < curve.size(); i++)
		{
			Vec v = curve.get(i);
			double x = v.x();
			double y = v.y();
			double w = v.z();
			double regression = c + m * x;
			// The residual is scaled by z, not z², so z² again weights its square.
			double diff = w * (y - regression);
			sse += diff * diff;
			// This sums z², matching the weight used in the fit.
			sigW2 += w * w;
		}
		
		double rmse = Math.sqrt(sse / sigW2);
		
		return new LinearRegression(c, m, r2, sse, rmse);
	}
	
	
	private LinearRegression(double offset, double gradient, double r2, double sse, double rmse)
	{
		this.offset = offset;
		this.gradient = gradient;
		rSquared = r2;
		this.sse = sse;
		this.rmse = rmse;
	}
	
	
	@Override
	public double applyWithParameters(double v, double[] parms)
	{
		// The offset is parms[0] and the gradient is parms[1].
		return (parms[0] + v * parms[1]);
	}


	@Override
	public double applyPrimitive(double v)
	{
		return (offset + v * gradient);
	}


	@Override
	public Double transform(Double v)
	{
		return (applyPrimitive(v));
	}


	@Override
	public int getParameterDimension()
	{
		return 2;
	}
	

	/**
	 * @return r squared value for the data
	 */
	public double rSquared()
	{
		return rSquared;
	}
	
	/**
	 * Gradient on the graph
	 * @return
	 */
	public double gradient()
	{
		return gradient;
	}
	
	/**
	 * Offset on the graph (y axis crossing)
	 * @return
	 */
	public double offset()
	{
		return offset;
	}

	/**
	 * Sum of the squared error
	 * @return
	 */
	public double sse()
	{
		return sse;
	}
	
	/**
	 * The Root Mean Square Error
	 * @return
	 */
	public double rmse()
	{
		return rmse;
	}
	
	/**
	 * Find the x value corresponding to a provided y on this regression
	 * @param y
	 * @return
	 */
	public double xForY(double y)
	{
		// A gradient of 0 gives Infinity or NaN.
		return (y - offset) / gradient;
	}
	
	
	
	@Override
	public String toString()
	{
	    return ("y = " + format.format(gradient()) + "x + " + format.format(offset()) + ", r\u00B2 = " + format.format(rSquared()));
	}
}
