/*
 * Builds a piecewise linear curve through ordered (x, y) points. With each point it stores the
 * trapezoid-rule integral of the curve from the first point. It then evaluates a smoothed value,
 * slope and integral at a position by summing closed-form terms over the segments that overlap a
 * window of half-width h. getIndex and its binary search find the segments at the two window ends,
 * and each evaluation gives 0 when either end falls outside the points' x range. The Newton
 * methods combine these evaluations into one step that moves a toward a zero of NewtonOptimize1.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.vector.Vec;

/**
 * Piecewise linear fit through a list of points.
 * <br>
 * Stores the cumulative integral at each point to make computations faster,
 * in particular when computing primitives.
 */
public class EfficientContinuousFit 
{
	/**
	 * Each entry is a GaussParams whose a holds the point's x, b its y, and c the integral of the
	 * interpolant from the first point up to a; x values must ascend for the binary search to find
	 * the right segment.
	 */
	private List points;
	
	public EfficientContinuousFit(List fitPoints)
	{
		points = new ArrayList(fitPoints.size());
		double cumulativeIntegral = 0.0;
		for(int i = 0; i < fitPoints.size(); i++)
		{
			Vec v = (Vec)(fitPoints.get(i));
			GaussParams gParams = new GaussParams();
			gParams.a = v.x();
			gParams.b = v.y();
			gParams.c = cumulativeIntegral;
			points.add(gParams);
			// The integral at point i+1 adds the trapezoid between points i and i+1; e.g. (0,1)
			// then (2,3) gives c = 0, then (1+3)·2/2 = 4.
			if(i < fitPoints.size() - 1)
			{
				Vec v2 = (Vec)(fitPoints.get(i + 1));
				cumulativeIntegral+= (( (gParams.b) + v2.y())*( v2.x() - (gParams.a)))/2.0;
			}
		}
	}
		
	/**
	 * get the index of the point just earlier than the specified value.
	 * @param x
	 * @return if x is within range of one of the points, the index of the 
	 * last point smaller than x. Otherwise, return -1.
	 */
	public int getIndex(double x)
	{
		// get(0) needs at least one point; an x equal to the first or last x counts as in range.
		if(x < ((GaussParams)(points.get(0))).a)
		{
			return -1;
		}
		if(x > ((GaussParams)(points.get(points.size()-1))).a)
		{
			return -1;
		}
		return binarySearch(x,0,points.size()-1);
	}
	
	/**
	 * Narrows [start, end] until the indices are adjacent and returns start, so the result is the
	 * segment whose left end is the last point with a ≤ x; an x equal to the last point's x gives
	 * the final segment, index size − 2.
	 */
	private int binarySearch(double x,int start,int end)
	{
		if(end == start + 1)
		{
			return start;
		}
		else
		{
			int middle = (end+start)/2;
			if(x < ((GaussParams)(points.get(middle))).a)
			{
				return binarySearch(x,start,middle);
			}
			else
			{
				return binarySearch(x,middle,end);
			}
		}
	}
	
	private static double min(double d1,double d2)
	{
		if(d1 < d2)
		{
			return d1;
		}
		else
		{
			return d2;
		}
	}
	
	private static double max(double d1,double d2)
	{
		if(d1 < d2)
		{
			return d2;
		}
		else
		{
			return d1;
		}
	}
	
	public double integrate(double x1,double x2,double h)
	{
		// Both bounds need their whole window [x − h, x + h] inside the data, or that primitive
		// counts as 0.
		return primitiveAt(x2,h) - primitiveAt(x1,h);
	}


	public double primitiveAt(double x,double h)
	{
		double left = x - h;
		double right = x + h;
		int i1 = getIndex(left);
		int i2 = getIndex(right);
		double primitiveSum = 0.0;
		// If either window end lies outside the points the sum stays 0.
		if((i1 >= 0) && (i2 >= 0))
		{
			for(int i = i1;i<=i2;i++)
			{
				GaussParams gParams1 = (GaussParams)(points.get(i));
				GaussParams gParams2 = (GaussParams)(points.get(i + 1));
				// Clips the window to this segment so only the overlapping part contributes.
				double leftH = max(left,gParams1.a);
				double rightH = min(right,gParams2.a);
				double offset = gParams1.c;
				
				double a = gParams1.a;
				double b = gParams1.b;
				// c is half the segment slope, so offset + b·(t − a) + c·(t − a)² is the
				// cumulative integral at any t inside the segment.
				double c = (((gParams2.b) - (gParams1.b))/
						(gParams2.a - gParams1.a))/2.0;
				
				double aa = a*a;
				double hh = h*h;
				
				double leftHH = leftH*leftH;
				double leftHHH = leftH*leftH*leftH;
				double leftHHHH = leftH*leftH*leftH*leftH;
				double leftHHHHH = leftH*leftH*leftH*leftH*leftH;
				
				double rightHH = rightH*rightH;
				double rightHHH = rightH*rightH*rightH;
				double rightHHHH = rightH*rightH*rightH*rightH;
				double rightHHHHH = rightH*rightH*rightH*rightH*rightH;
				
				double xx = x*x;
				// The first term integrates that cumulative integral over [leftH, rightH] and
				// divides by the window width 2h, giving a window average of the primitive; the
				// second is a closed-form polynomial correction in the clipped ends, x and h,
				// scaled by −5/(4h)/h².
				primitiveSum = primitiveSum + (-c*aa*leftH + c*aa*rightH - c*(1.0/3.0)*leftHHH + c*(1.0/3.0)*rightHHH - (b/2.0)*leftHH + (b/2.0)*rightHH - (c*rightHH + b*rightH)*a + (c*leftHH + b*leftH)*a - offset*leftH + offset*rightH)/(2*h) +
						-(1.0/120.0)
						*(60.0*(3.0*(leftH - rightH)*xx - hh*leftH + hh*rightH + leftHHH - rightHHH - (3.0*(leftHH - rightHH)*x))*c*aa
								- 30.0*(2.0*(3.0*(leftH - rightH)*xx - hh*leftH + hh*rightH + leftHHH - rightHHH - (3.0*(leftHH - rightHH)*x))*b - ((2.0*(hh*leftHH) - 2.0*(hh*rightHH) - 3.0*leftHHHH + 3.0*rightHHHH - 6.0*(leftHH - rightHH)*xx + 8.0*(leftHHH - rightHHH)*x))*c)*a
								+ 60.0*(3.0*(leftH - rightH)*xx -hh*leftH + hh*rightH + leftHHH - rightHHH - (3.0*(leftHH - rightHH)*x))*offset
								 -15.0*((2.0*(hh*leftHH) - 2.0*(hh*rightHH) - 3.0*leftHHHH + 3.0*rightHHHH - 6.0*(leftHH - rightHH)*xx + 8*(leftHHH - rightHHH)*x))*b
							   -2.0*(hh*10.0*leftHHH - hh*10.0*rightHHH - 18.0*leftHHHHH + 18.0*rightHHHHH - 30.0*(leftHHH - rightHHH)*xx + 45.0*(leftHHHH - rightHHHH)*x)*c)/(hh)*(-5.0/(4.0*h));
			}
		}
		return primitiveSum;
	}
	
	public double valueAt(double x,double h)
	{
		double left = x - h;
		double right = x + h;
		int i1 = getIndex(left);
		int i2 = getIndex(right);
		double valueSum = 0.0;
		if((i1 >= 0) && (i2 >= 0))
		{
			for(int i = i1;i<=i2;i++)
			{
				GaussParams gParams1 = (GaussParams)(points.get(i));
				GaussParams gParams2 = (GaussParams)(points.get(i + 1));
				double leftH = max(left,gParams1.a);
				double rightH = min(right,gParams2.a);
				// mu and nu are the clipped segment ends rescaled as (t − x)/h, so both lie in
				// [−1, 1].
				double mu = (leftH - x)/h;
				double nu = (rightH - x)/h;
				double f = ((gParams2.b) - (gParams1.b))/(gParams2.a - gParams1.a);
				double yLeft = f*(leftH - (gParams1.a)) + gParams1.b;
				double yRight = f*(rightH - (gParams1.a)) + gParams1.b;
				// The first term is the clipped segment's trapezoid area over 2h; the second is a
				// polynomial in mu and nu weighting the end values. Example: one segment
				// (0,0)–(2,2), x = 1, h = 1 gives area 2, so 2/2 = 1, and with mu = −1, nu = 1
				// both polynomial factors are −2+3−2+1 = 0, so the result is 1.
				valueSum = valueSum + ((yLeft + yRight)*(rightH - leftH)/2.0)/(2.0*h)
						+ -( (mu - nu)*( (-2.0 + 3.0*mu*mu + 2.0*nu*mu + nu*nu)* yLeft + (-2.0 + mu*mu + 2.0*mu*nu + 3.0*nu*nu)*yRight ) )/8.0*-(5.0/4.0);
			}
		}
		return valueSum;
	}
	
	public double derivativeAt(double x,double h)
	{
		double left = x - h;
		double right = x + h;
		int i1 = getIndex(left);
		int i2 = getIndex(right);
		double derivSum = 0.0;
		if((i1 >= 0) && (i2 >= 0))
		{
			for(int i = i1;i<=i2;i++)
			{
				GaussParams gParams1 = (GaussParams)(points.get(i));
				GaussParams gParams2 = (GaussParams)(points.get(i + 1));
				double leftH = max(left,gParams1.a);
				double rightH = min(right,gParams2.a);
				double mu = (leftH - x)/h;
				double nu = (rightH - x)/h;
				// The slope is the same at both ends of a linear segment, so the value formula is
				// reused with the slope in place of y.
				double dYLeft = ((gParams2.b) - (gParams1.b))/(gParams2.a - gParams1.a);
				double dYRight = ((gParams2.b) - (gParams1.b))/(gParams2.a - gParams1.a);
				
				derivSum = derivSum + ((dYLeft + dYRight)*(rightH - leftH)/2.0)/(2.0*h)
						+ -( (mu - nu)*( (-2.0 + 3.0*mu*mu + 2.0*nu*mu + nu*nu)*dYLeft + (-2.0 + mu*mu + 2.0*mu*nu + 3.0*nu*nu)*dYRight ) )/8.0*-(5.0/4.0);
			}
		}
		return derivSum;
	}
	
	public double NewtonOptimize(double a,double maxRadius,double learningRate,double primitiveRadius)
	{
		// One damped Newton step: the ratio of NewtonOptimize1 to its derivative, scaled by
		// learningRate, is subtracted from a.
		return a - ((NewtonOptimize1(a,maxRadius,primitiveRadius))/(NewtonOptimize2(a,maxRadius,primitiveRadius)))*learningRate;
	}
	
	public double NewtonOptimize1(double a,double maxRadius,double primitiveRadius)
	{
		// maxRadius times the smoothed values at a ± maxRadius, minus the smoothed integral
		// between those two points.
		return  maxRadius*valueAt(a + maxRadius,primitiveRadius) +  maxRadius*valueAt(a - maxRadius,primitiveRadius) - integrate(a - maxRadius,a + maxRadius,primitiveRadius);
	}
	
	public double NewtonOptimize2(double a,double maxRadius,double primitiveRadius)
	{
		// Expanded, the terms cancel to r·(v'(a+r) + v'(a−r)) − (v(a+r) − v(a−r)), with v =
		// valueAt, v' = derivativeAt and r = maxRadius. That is the derivative of NewtonOptimize1
		// with respect to a, when valueAt is taken as the derivative of the integral.
		return valueAt(a+maxRadius,primitiveRadius) + (a+maxRadius)*derivativeAt(a+maxRadius,primitiveRadius) -
				(valueAt(a-maxRadius,primitiveRadius) + (a-maxRadius)*derivativeAt(a-maxRadius,primitiveRadius)) -
				(valueAt(a + maxRadius,primitiveRadius) -  valueAt(a - maxRadius,primitiveRadius)) -
				(valueAt(a + maxRadius,primitiveRadius) -  valueAt(a - maxRadius,primitiveRadius) + a*(derivativeAt(a + maxRadius,primitiveRadius) - derivativeAt(a - maxRadius,primitiveRadius)));
	}
}
