/*
 * A list of Double values that can give its average, largest and smallest value, prints a single
 * value without brackets, and sorts so that longer lists come first.
 */
package com.norratro.pcr.view.analysis.melt.auto.std;

import java.util.ArrayList;

public class ComparableNumberListAutoStd 
	extends ArrayList<Double> 
	implements Comparable<ComparableNumberListAutoStd>
{
	
	@Override
	public String toString()
	{
		if (size() == 1)
		{
			return get(0).toString();
		} else
		{
			return super.toString();
		}
	}
	
	public double avg()
	{
		double sum = 0;
		for (Double d : this)
		{
			sum += d;
		}
		// An empty list divides 0 by 0 and yields NaN.
		return sum / size();
	}
	
	public double max()
	{
		// Starting at negative infinity lets any element win, so [2.0, 5.0] gives 5.0, while an
		// empty list returns negative infinity.
		double max = Double.NEGATIVE_INFINITY;
		for (Double d : this)
		{
			if (d > max)
			{
				max = d;
			}
		}
		return max;
	}
	
	public double min()
	{
		double min = Double.POSITIVE_INFINITY;
		for (Double d : this)
		{
			if (d < min)
			{
				min = d;
			}
		}
		return min;
	}
	
	// Longer lists sort first; equal lengths sort by ascending average
	@Override
	public int compareTo(ComparableNumberListAutoStd other)
	{
		if (other.size() < size())
		{
			return -1;
		} else if (other.size() > size())
		{
			return 1;
		} else
		{
			// With equal sizes, [1.0, 3.0] (average 2.0) sorts before [4.0, 1.0] (average 2.5);
			// two empty lists both average NaN and compare as 0.
			if (avg() < other.avg())
			{
				return -1;
			} else if (avg() > other.avg())
			{
				return 1;
			} else 
			{
				return 0;
			}
		}
	}
}
