/*
 * Fits y = A + B·x by ordinary least squares over an inclusive index range of points, keeps the
 * sum of squared residuals, and evaluates the line, its constant slope and its exact integral.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import java.util.List;

import org.tornetro.vector.Vec;

public class LinFit
{
	private double A;
	
	private double B;
	
	private double residualSum;
	
	public LinFit()
	{
		A = 0.0;
		B = 0.0;
		residualSum = 0.0;
	}

	public double valueAt(double position)
	{
		return A + B*position;
	}
	
	public double derivativeAt(double position)
	{
		return B;
	}
	
	public double integrate(double x1,double x2)
	{
		return A*(x2 - x1) + B*(x2*x2 - x1*x1)/2.0;
	}
	
	public LinFit(List dataPoints,int startIndex, int endIndex)
	{
		double sxy,sx,sy,sxx;
		sxy = 0.0;
		sx = 0.0;
		sy = 0.0;
		sxx = 0.0;
		
		// Bad sizes or indices only print a message; the fit still runs.
		if(dataPoints.size() <= 1) System.out.println("Error in LinFit : insufficient data");
		if((startIndex < 0)||(endIndex < 0)||(endIndex <= startIndex)||(endIndex >= dataPoints.size())||(startIndex >= dataPoints.size()))
		{
			System.out.println("Error in LinFit : invalid indices " + "[" + startIndex + "," + endIndex + "] for data size " + dataPoints.size());
		}
				
		for(int j = startIndex; j <= endIndex; j++)
		{
			Vec data = (Vec)(dataPoints.get(j));
			double x,y;
			x = data.x();
			y = data.y();
			sxy+= x*y;
			sx+= x;
			sy+= y;
			sxx+= x*x;
		}
		// Example: (0,1), (1,3), (2,5) give n = 3, sx = 3, sy = 9, sxy = 13, sxx = 5, denom = 6, B
		// = 2, A = 1; all-equal x values make denom 0.
		double denom = ((endIndex - startIndex + 1)*sxx - sx*sx);
		B = ((endIndex - startIndex + 1)*sxy - sx*sy)/denom;
		A = (sy - B*sx)/(endIndex - startIndex + 1);
		residualSum = 0.0;
		for(int j = startIndex; j <= endIndex; j++)
		{
			Vec data = (Vec)(dataPoints.get(j));
			double x,y;
			x = data.x();
			y = data.y();
			residualSum+= Math.pow(y - valueAt(x),2.0);
		}
	}
	
	public LinFit(List dataPoints)
	{
		this(dataPoints,0,dataPoints.size()-1);
	}
}
