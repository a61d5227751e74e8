/*
 * Holds an integer position and width with a double height, exposing position and height as x()
 * and y().
 */
package com.norratro.pcr.analysis.algo.meltdiff;

public class LocalMaximum
{
	public int position;
	public double height;
	public int width;
	
	public LocalMaximum(int position,int width,double height)
	{
		this.position = position;
		this.width = width;
		this.height = height;
	}
	
	public double x()
	{
		return position;
	}
	
	public double y()
	{
		return height;
	}
}
