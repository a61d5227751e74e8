package com.norratro.maths.curve;

import com.norratro.maths.function.DoubleFunction;
import com.norratro.maths.function.DoubleFunctionWithParameters;
import com.norratro.maths.interval.Interval;
import com.norratro.maths.interval.IntervalDefault;
import com.norratro.maths.interval.integer.IntegerIntervalDefault;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Static helpers over curves held as lists of Vec, read as x at component 0 and y at component 1.
 * Each method builds and returns a new list and leaves its input unchanged.
 */
public class CurveUtils
{
	/**
	 * Given a curve, which may hold several points with the same x and different y, return
	 * a curve which reduces this to a mean y
	 * @param curve
	 * @param component which component to use to calculate the mean, and generate the new x values 
	 * @return
	 */
	public static List<Vec> meanByComponent(List<List<Vec>> curve, int component)
	{
		// For each unique value in this component, contains a set of values in the opposite
		// component
		Map<Double, List<Double>> vals = new TreeMap<Double, List<Double>>();
		
		for (List<Vec> innerCurve : curve)
		{
			for (Vec v : innerCurve)
			{
				// A component of 0 groups by x and averages y, and a component of 1 does the
				// reverse. The output is sorted by the grouping value, because the TreeMap keeps
				// its keys in order.
				Double x = v.val(component);
				Double y = v.val(1 - component);

				// Points share a group only when their Double keys are exactly equal, so values
				// such as 1.0 and 1.0000001 form separate groups.
				List<Double> thisX = vals.get(x);
				// Create if need be
				if (thisX == null)
				{
					thisX = new ArrayList<Double>();
					vals.put(x, thisX);
				}
				// Add this value to the list
				thisX.add(y);
			}
		}
		// Find means of each list
		List<Vec> res = new ArrayList<Vec>(vals.size());
		for (Double x : vals.keySet())
		{
			List<Double> ys = vals.get(x);
			
			double sum = 0;
			double n = 0;
			for (Double y : ys)
			{
				sum += y;
				n++;
			}
			double yMean = sum / n;
			
			if (component == 0)
			{
				res.add(Vecs.xy(x, yMean));
			}
			else
			{
				// The averaged value goes back in the other slot, so each output point keeps its
				// original axes.
				res.add(Vecs.xy(yMean, x));
			}
			
		}
		
		
		return res;
		
	}
	
	
	/**
	 * Normalise the curve by doing a linear regression on the two means of the defined values
	 * in the two intervals, and dividing by this.  If the regression is near zero, the maths may go 
	 * wrong.  To avoid this, you can threshold the values of the regression to be at least 50% of the
	 * real values if thresholdRegression is true
	 * @param curve
	 * @param interval1
	 * @param interval2
	 * @return
	 */
	public static List<Vec> twoPointNormalisation(List<Vec> curve, Interval interval1, Interval interval2, boolean thresholdRegression)
	{
		
		// Each reference x is the midpoint of its interval. For example, an interval of 2 to 4
		// gives x1 = 3.
		double x1 = (interval1.getMinimum().getValue() + interval1.getMaximum().getValue()) / 2;
		// This throws if no point has an x inside the interval, so both intervals must cover data.
		double y1 = findMeanInValueInterval(curve, 1, 0, interval1);
		double x2 = (interval2.getMinimum().getValue() + interval2.getMaximum().getValue()) / 2;
		double y2 = findMeanInValueInterval(curve, 1, 0, interval2);
		
		// The floor is half the smaller absolute reference mean. For example, y1 = 10 and y2 = -4
		// give ySigLim = 2.
		double ySigLim = Math.min(Math.abs(y1 / 2), Math.abs(y2 / 2));
		
		List<Vec> reference = new ArrayList<Vec>(2);
		reference.add(Vecs.xy(x1, y1));
		reference.add(Vecs.xy(x2, y2));
		
		// With exactly two points the regression is the line through both reference means.
		LinearRegression regression = linearRegressionOf(reference);
		
		List<Vec> normedData = new ArrayList<Vec>(curve.size());
		for (Vec v : curve)
		{
			
			double x = v.x(); 
			double y = v.y();
				
			// For each point, divide the y value by the predicted
			// regression at this value of x
			double regressionAtx = regression.applyPrimitive(x);
				
			// Deal with zero values
			if (thresholdRegression)
			{
				if (Math.abs(regressionAtx) < ySigLim)
				{
					// The floor keeps the sign of the regression value. A regression value of
					// exactly 0 is not positive, so it becomes -ySigLim.
					regressionAtx = regressionAtx > 0 ? ySigLim : -ySigLim;
				}
			}
				
			// If thresholdRegression is false and the regression is 0 at this x, the result is
			// Infinity or NaN.
			double newY = y / regressionAtx;
			// Put into new vector
			normedData.add(Vecs.xy(x, newY));
		}
		return normedData;
	}
	
	
	/**
	 * Maximum of a set of values, or NEGATIVE_INFINITY if none
	 * @param values
	 * @return
	 */
	public static double max(List<Double> values)
	{
		// If the list is empty the result stays NEGATIVE_INFINITY.
		double max = Double.NEGATIVE_INFINITY;
		for (Double v : values)
		{
			if (v > max)
			{
				max = v;
			}
		}
		return max;
	}
	
	/**
	 * Scale so that the maximum value is the new value
	 * @param values
	 * @param newMax
	 * @return
	 */
	public static List<Double> scaleMax(List<Double> values, double newMax)
	{
		double max = max(values);
		
		List<Double> res = new ArrayList<Double>(values.size());
		
		for (Double v : values)
		{
			// An empty input returns an empty list. A maximum of 0 gives a factor of Infinity, so
			// the outputs are Infinity or NaN.
			res.add(v * (newMax / max));
		}
		return res;
	}
	
	/**
	 * Return the numerical differentiation of a curve
	 * @param    curve
	 * @return
	 */
	public static List<Vec> differentiate(List<Vec> curve)
	{
		// An empty curve gives an empty result, and a single point gives a gradient of 0 because
		// it has no neighbour.
		if (curve.size() == 0) return new LinkedList<Vec>();
		if (curve.size() == 1)
		{
			List<Vec> res = new LinkedList<Vec>();
			res.add(Vecs.xy(curve.get(0).x(), 0.0));
			return res;
		}
		
		List<Vec> differentiation = new ArrayList<Vec>();	
		// First point
		Vec a = curve.get(0);
		// The end points use a one-sided difference with their only neighbour. Interior points use
		// a central difference that skips the point itself.
		double da = Vecs.gradient(a, curve.get(1));
		differentiation.add(Vecs.xy(a.x(), da));
		
		// Middle points, if they exist
		if (curve.size() > 2)
		{
			for (int i = 1; i < curve.size() - 1; i++)
			{
				double gradient = Vecs.gradient(curve.get(i - 1), curve.get(i + 1));
				differentiation.add(Vecs.xy(curve.get(i).x(), gradient));
			}
		}
		
		// Last point
		Vec b = curve.get(curve.size() - 2);
		Vec c = curve.get(curve.size() - 1);
		double dc = Vecs.gradient(b, c);
		differentiation.add(Vecs.xy(c.x(), dc));
		
		return differentiation;
	}
	
	
	
	/**
	 * Reduce a curve to a second curve in the interval provided
	 * @param curve
	 * @param component
	 * @param interval
	 * @return
	 */
	public static List<Vec> intervalOfCurve(List<Vec> curve, int component, Interval interval)
	{
		List<Vec> res = new ArrayList<Vec>(curve.size());
		for (Vec v : curve)
		{
			// Only the chosen component is tested against the interval. Points that pass keep
			// their original order.
			if (interval.containsValue(v.val(component)))
			{
				res.add(v);
			}
		}
		return res;
	}
	
	
	
	
	/**
	 * Filter the curve with the provided distribution function, 
	 * weighting the x values to the left and right accordingly.
	 * @param curve
	 * @param filter
	 * @return
	 */
	public static List<Vec> filterUsingDistributionFunction(List<Vec> curve, DoubleFunctionWithParameters filter)
	{
		List<Vec> filtered = new ArrayList<Vec>(curve.size());
		
		for (int i = 0; i < curve.size(); i++)
		{
			double mean = 0.0;
			double n = 0.0;
			
			for (int j = 0; j < curve.size(); j++)
			{
				// This is an O(n²) pass. The filter takes the offset xj - xi, so it is centred on
				// each output point.
				double weighting = filter.applyPrimitive(curve.get(j).x() - curve.get(i).x());
				mean += curve.get(j).y() * weighting;
				n += weighting;
			}
			// If the weights sum to 0, the result is NaN or Infinity.
			mean /= n;
			filtered.add(Vecs.xy(curve.get(i).x(), mean));
			
		}
		return filtered;
	}
	
	
	/**
	 * Interpolate the curve at the given value of the specified component
	 * @param curve
	 * @param component
	 * @param val
	 * @return
	 */
	public static Vec interpolate(List<Vec> curve, int component, double val)
	{
		if (curve.isEmpty())
		{
			throw new IllegalArgumentException("Curve for interpolation is empty");
		}
		Vec curveFirst = curve.get(0);
		Vec curveLast = curve.get(curve.size() - 1);

		// Values outside the curve's range clamp to the end points and are not extrapolated. This
		// assumes the curve is sorted in ascending order on the chosen component.
		if (val <= curveFirst.val(component))
		{
			return (curveFirst);
		}
		
		if (val >= curveLast.val(component))
		{
			return (curveLast);
		}
		
		// Find the upper bound
		int upperIndex = 0;
		// The loop stops at the first point not below val. The guards above keep this index
		// between 1 and size-1.
		while ((upperIndex < curve.size()) && (curve.get(upperIndex).val(component) < val))
		{
			upperIndex++;
		}
		if (upperIndex < 1)
		{
			upperIndex = 1;
		}
		
		Vec a = curve.get(upperIndex - 1);
		Vec b = curve.get(upperIndex);
		
		
		// This is the fraction of the way from a to b. For example, a=2, b=6 and val=3 give 0.25.
		double grad = (val - a.val(component)) / (b.val(component) - a.val(component));
		return (Vecs.interpolate(a, b, grad));		
	}
	
	

	/**
	 * Binary search
	 * @param values
	 * @param value
	 * @return
	 */
	private static final int binarySearch(double[] values, double value) 
	{
		// This returns the first index whose value is at least the given value, or values.length
		// if there is none. The array must be sorted in ascending order.
		int lo = 0;
		int hi = values.length - 1;
		while (lo <= hi) 
		{
			// Key is in a[lo..hi] or not present.
			int mid = lo + (hi - lo) / 2;
			
			if (values[mid] < value)
			{
				lo = mid + 1;
			}
			else
			{
				hi = mid - 1;
			}
		}
		return lo;
	}
	

	
	/**
	 * Interpolate the y values at the given value of the sorted x values
	 * @param sortedX
	 * @param y
	 * @param val
	 * @return
	 */
	public static double interpolate(double[] sortedX, double[] y, double val)
	{
		// The arrays must be non-empty and of equal length, and sortedX must be ascending.
		int lastX = sortedX.length - 1;
		
		double curveFirst = sortedX[0];
		double curveLast = sortedX[lastX];

		if (val <= curveFirst)
		{
			return (y[0]);
		}
		
		if (val >= curveLast)
		{
			return (y[lastX]);
		}
		
		// Find the upper bound
		int upperIndex = binarySearch(sortedX, val);

		if (upperIndex < 1)
		{
			upperIndex = 1;
		}
		
		// val lies between a and b
		double aX = sortedX[upperIndex - 1];
		double aY = y[upperIndex - 1];
		
		double bX = sortedX[upperIndex];
		double bY = y[upperIndex];
		
		// For example, aX=1, bX=5 and val=2 give grad 0.25, so the result is aY plus a quarter of
		// the step to bY.
		double grad = (val - aX) / (bX - aX); // 0 - 1 from a to b
		return (aY + grad * (bY - aY));		
	}
	
	
	
	
	/**
	 * The index of the Maximum (or minimum) location for the specified component in a curve,
	 * or -1 if there are no locations
	 * @param curve
	 * @param max if true, want burst; otherwise trough 
	 * @param component
	 * @return
	 */
	public static int findBoundIndex(List<Vec> curve, boolean max, int component)
	{
		// The interval runs from 0 to curve.size(). Whether the upper end is included depends on
		// IntegerIntervalDefault.
		return(findBoundIndexInIndexInterval(curve, max, component, new IntegerIntervalDefault(0, curve.size())));
	}
	
	/**
	 * The index of the Maximum (or minimum) location for the specified component in a curve,
	 * or -1 if there are no locations in the supplied interval.  The values are the index, so e.g.
	 * the 0'th point is index 0. There is no interpolation.
	 * @param curve
	 * @param max if true, want burst; otherwise trough 
	 * @param component
	 * @return
	 */
	public static int findBoundIndexInIndexInterval(List<Vec> curve, boolean max, int component, Interval indexInterval)
	{
		if (curve.size() == 0) return (-1);
		
		int burstIndex = -1;
		// The first point inside the interval seeds the running value, so the starting 0 is never
		// compared.
		double burstValue = 0;
		
		for (int i = 0; i < curve.size(); i++)
		{
			if (indexInterval.containsValue(i))
			{
				if (burstIndex == -1)
				{
					burstValue = curve.get(i).val(component);
					burstIndex = i;
				}
				
				if (max)
				{
					// The strict comparison means a tie keeps the earliest index.
					if (curve.get(i).val(component) > burstValue)
					{
						burstValue = curve.get(i).val(component);
						burstIndex = i;
					}
				}
				else
				{
					if (curve.get(i).val(component) < burstValue)
					{
						burstValue = curve.get(i).val(component);
						burstIndex = i;
					}		
				}
			}
		}
		return (burstIndex);
	}
	
	/**
	 * The mean value of a curve over all indices
	 * @param curve
	 * @param component Which component to find the average of
	 * @return
	 */
	public static double findMeanInIndexInterval(List<Vec> curve, int component)
	{
		// This covers every index, so it only throws on an empty curve.
		return(findMeanInIndexInterval(curve, component, new IntegerIntervalDefault(0, curve.size())));
	}
	
	/**
	 * The mean value of a curve in a defined index interval
	 * @param curve
	 * @param component Which component to find the average of
	 * @param indexInterval Which interval of indices to use
	 * @return
	 */
	public static double findMeanInIndexInterval(List<Vec> curve, int component, Interval indexInterval)
	{
		if (curve.isEmpty())
		{
			throw new IllegalArgumentException("curve cannot be empty");
		}
		double mean = 0;
		int n = 0;
		
		for (int i = 0; i < curve.size(); i++)
		{
			if (indexInterval.containsValue(i))
			{
				mean += curve.get(i).val(component);
				n++;
			}
		}
		if (n == 0)
		{
			throw new IllegalArgumentException("curve must contain vecs in interval");
		}
		// This throws rather than returning NaN when no index falls inside the interval.
		return (mean / n);
	}
	
	
	/**
	 * Calculate the mean for the curve on posComp in positions of iComp that are within posInterval
	 * @param curve
	 * @param posComp
	 * @param iComp
	 * @param posInterval
	 * @return
	 */
	public static double findMeanInValueInterval(List<Vec> curve, int posComp, int iComp, Interval posInterval)
	{
		if (curve.isEmpty())
		{
			throw new IllegalArgumentException("curve cannot be empty");
		}
		double mean = 0;
		int n = 0;
		
		for (Vec v : curve)
		{
			// The point is selected by its iComp value, but the average is taken over its posComp
			// value.
			if (posInterval.containsValue(v.val(iComp)))
			{
				mean += v.val(posComp);
				n++;
			}
		}
		if (n == 0)
		{
			throw new IllegalArgumentException("curve must contain vecs in interval");
		}
		return (mean / n);
	}
	
	
	/**
	 * Return the index of the first maximum (or minimum) of component among the points
	 * whose iComp value lies in the specified interval, or -1 if there are none
	 * @param curve
	 * @param max
	 * @param component
	 * @param componentInterval
	 * @param iComp
	 * @return
	 */
	public static int findBoundIndexInComponentInterval(List<Vec> curve, boolean max, int component, Interval componentInterval, int iComp)
	{
		if (curve.size() == 0) return (-1);
		
		int burstIndex = -1;
		double burstValue = 0;
		
		int i = 0;
		// The index i counts every point, including those outside the interval, so the result
		// indexes the full curve.
		for (Vec v : curve)
		{
			if (componentInterval.containsValue(v.val(iComp)))
			{
				if (burstIndex == -1)
				{
					burstValue = v.val(component);
					burstIndex = i;
				}
				
				if (max)
				{
					if (v.val(component) > burstValue)
					{
						burstValue = v.val(component);
						burstIndex = i;
					}
				}
				else
				{
					if (v.val(component) < burstValue)
					{
						burstValue = v.val(component);
						burstIndex = i;
					}		
				}
			}
			i++;
		}
		return (burstIndex);
	}

	
		
	/**
	 * Calculate a weighted sum of a function with limited range.
	 * This may be considerably faster for functions such as Gaussians or polynomials with roots,
	 * and functions with very small but non-zero weightings for large distances.  If your y
	 * values approach very small or very large values exponentially, this will speed up your
	 * calculation significantly
	 * @param curve
	 * @param function
	 * @param limit
	 * @return
	 */
	public static List<Vec> averageUsingFunction(List<Vec> curve, DoubleFunction function, double limit)
	{
		List<Vec> filtered = new ArrayList<Vec>(curve.size());
		
		for (int i = 0; i < curve.size(); i++)
		{
			double mean = 0.0;
			double n = 0.0;
			
			double xi = curve.get(i).x();
			
			for (int j = 0; j < curve.size(); j++)
			{
				Vec vj = curve.get(j);
			
				double xj = vj.x();
				
				double diff = xj - xi;
				
				// Points at or beyond the limit are skipped and the function is not called for
				// them. An infinite limit includes every point.
				if (Math.abs(diff) < limit)
				{
				
					double weighting = function.applyPrimitive(diff);
					mean += vj.y() * weighting;
					n += weighting;
				}
			}
			// If no weight was accumulated, mean becomes NaN.
			mean /= n;
			filtered.add(Vecs.xy(xi, mean));
		}
		return filtered;
	}
	
	/**
	 * Filter the curve using a weighted average of the function.  This will calculate a weighted average of y 
	 * around a given x value for all x values in the curve.
	 * @param curve
	 * @param function
	 * @return
	 */
	public static List<Vec> averageUsingFunction(List<Vec> curve, DoubleFunctionWithParameters function)
	{
		return(averageUsingFunction(curve, function, Double.POSITIVE_INFINITY));
	}

	
	/**
	 * Interpolate the y value on the curve at the given x
	 * @param componentValue x at which to interpolate
	 * @return interpolation from curve
	 */
	public static double lerp(List<Vec> curve, double componentValue)
	{
		// An empty curve throws here. The curve must be sorted by x.
		Vec first = curve.get(0);
		Vec last = curve.get(curve.size() - 1);
		
		if (curve.size() == 1)
		{
			return first.y();
		}
		
		if (componentValue <= first.x())
		{
			return (first.y());
		}
		else if (componentValue >= last.x())
		{
			return (last.y());
		}
		else
		{
			// This could take a long time, but hopefully the point
			// will be near the beginning
			int index = 0;
			// The bounds checks above guarantee that this scan stops before the end and that index
			// is at least 1.
			while (curve.get(index).x() < componentValue)
			{
				index++;
			}
			
			Vec bef = curve.get(index - 1);
			Vec aft = curve.get(index);
			
			double t = (componentValue - bef.x()) / (aft.x() - bef.x());
			Vec v = Vecs.interpolate(bef, aft, t);

			return (v.y());
		}
	}
	

	
	/**
	 * Normalise the curve using its maximum and minimum v.
	 * @param curve
	 * @return
	 */
	public static List<Vec> normalise(List<Vec> curve)
	{
		if (curve.size() == 0)
		{
			return new ArrayList<Vec>();
		}
		
		if (curve.size() == 1)
		{
			// A single point is returned as a copy without scaling, so the division by zero below
			// is avoided.
			return (new ArrayList<Vec>(curve));
		}
		
		List<Vec> res = new ArrayList<Vec>(curve.size());
		
		// Maximum pixel v
		double max = curve.get(findBoundIndex(curve, true, 1)).y();
		// Minimum pixel v
		double min = curve.get(findBoundIndex(curve, false, 1)).y();
		
		// Normalise the curve using these values
		for (Vec v : curve)
		{
			// If every y is equal, max - min is 0 and all outputs become NaN.
			res.add(Vecs.xy(v.x(), (v.y() - min) / (max - min)));
		}
		return (res);
	}
	
	
	/**
	 * Perform a linear regression on the input curve
	 * @param curve
	 * @return
	 */
	public static LinearRegression linearRegressionOf(List<Vec> curve)
	{
		return (LinearRegression.on(curve));
	}
	

	/**
	 * Return the curve scaled by the x and y factors provided as components in a vector
	 * @param curve
	 * @param scaleFactors
	 * @return
	 */
	public static List<Vec> scale(List<Vec> curve, Vec scaleFactors)
	{
		List<Vec> res = new ArrayList<Vec>(curve.size());
		for (Vec v : curve)
		{
			res.add(Vecs.xy(v.x() * scaleFactors.x(), v.y() * scaleFactors.y()));
		}
		return res;
	}
	
	/**
	 * Scale the provided signal by the scaleFactor
	 * @param signal
	 * @param scaleFactor
	 * @return
	 */
	public static List<Double> scale(List<Double> signal, double scaleFactor)
	{
		List<Double> res = new ArrayList<Double>(signal.size());
		for (Double v : signal)
		{
			res.add(v * scaleFactor);
		}
		return res;
	}
	
	
	/**
	 * Negate the y values of the curve
	 * @param curve
	 * @return
	 */
	public static List<Vec> negate(List<Vec> curve)
	{
		List<Vec> res = new ArrayList<Vec>(curve.size());
		for (Vec v : curve)
		{
			res.add(Vecs.xy(v.x(), -v.y()));
		}
		return res;
	}

	
	/**
	 * Return the curve translated by the x and y translation amounts provided as components in a vector
	 * @param curve
	 * @param translation
	 * @return
	 */
	public static List<Vec> translate(List<Vec> curve, Vec translation)
	{
		List<Vec> res = new ArrayList<Vec>(curve.size());
		for (Vec v : curve)
		{
			res.add(Vecs.xy(v.x() + translation.x(), v.y() + translation.y()));
		}
		return res;
	}

	
	/**
	 * Subtract a linear regression from a curve
	 * @param curve
	 * @param offset
	 * @param gradient
	 * @return
	 */
	public static List<Vec> subtractLinearRegression(List<Vec> curve, 
			double offset, 
			double gradient)
	{
		List<Vec> res = new ArrayList<Vec>(curve.size());
		for (Vec v : curve)
		{
			res.add(Vecs.xy(v.x(), v.y() - offset - v.x() * gradient));
		}
		return res;
	}
	
	
	/**
	 * Swap x and y components for a curve
	 * @param curve
	 * @return
	 */
	public static List<Vec> xySwap(List<Vec> curve)
	{
		List<Vec> res = new ArrayList<Vec>(curve.size());
		for (Vec v : curve)
		{
			res.add(Vecs.xy(v.y(), v.x()));
		}
		return res;
	}
	
	
	/**
	 * Sort the curve so that it is increasing in v for the specified component 
	 * i.e for 1, the curve will be sorted so that y is monotonic
	 * @param component
	 * @return
	 */
	public static List<Vec> sortCurve(List<Vec> curve, int component)
	{
		SortedMap<Double, Vec> sorter = new TreeMap<Double, Vec>();
		for (Vec v : curve)
		{
			// Points that share a key collapse to the last one seen, so the output can be shorter
			// than the input.
			sorter.put(v.val(component), v);
		}
		List<Vec> res = new ArrayList<Vec>(sorter.size());
		res.addAll(sorter.values());
		return res;
	}

	
	/**
	 * Normalise the specified component so that it has range 0-1
	 * @param component
	 * @return
	 */
	public static List<Vec> minMaxNormalise(List<Vec> curve, int component)
	{
		if (curve.isEmpty())
		{
			return new ArrayList<Vec>();
		}
		// If every value is equal, all results become NaN.
		double min = curve.get(findBoundIndex(curve, false, component)).val(component);
		double max = curve.get(findBoundIndex(curve, true, component)).val(component);
		List<Vec> res = new ArrayList<Vec>(curve.size());
		for (Vec v : curve)
		{
			res.add(Vecs.changeComponent(v, component, (v.val(component) - min) / (max - min)));
		}
		return res;
	}
	
	
	/** 
	 * Find the mean of the curves, and return their mean.
	 * @param curves
	 * @return
	 */
	public static List<Vec> meanCurve(List<List<Vec>> curves)
	{
		// Find the smallest array to process up to
		int minSize = curves.isEmpty() ? 0 : Integer.MAX_VALUE;
		// Points past the shortest curve's length are dropped. An empty curves list gives minSize
		// 0 and an empty result.
		for (List<Vec> curve : curves)
		{
			if (curve.size() < minSize)
			{
				minSize = curve.size();
			}
		}

		
		List<Vec> res = new ArrayList<Vec>(minSize);
		double n = (double) (curves.size());
		for (int i = 0; i < minSize; i++)
		{
			double meanX = 0.0;
			double meanY = 0.0;
			for (List<Vec> curve : curves)
			{
				// Curves are paired by index, not by x, so their points should line up.
				meanX += curve.get(i).x();
				meanY += curve.get(i).y();
			}
			meanX /= n;
			meanY /= n;
			res.add(Vecs.xy(meanX, meanY));
		}
		return res;
	}



	/**
	 * Generate a curve by using a signal and using the indices as the x values 
	 * @param signal
	 * @return
	 */
	public static List<Vec> curveWithIndices(List<Double> signal)
	{
		List<Vec> res = new ArrayList<Vec>();
		int index = 0;
		for (Double y : signal)
		{
			res.add(Vecs.xy(index, y));
			index++;
		}
		return res;
	}
	
	
	
	/**
	 * Find a crossing between a set of points to make a new point by linear interpolation
	 * @param curve
	 * @return The new point in the specified interval, or null if no new points were found
	 */
	public static Vec findCrossing(List<Vec> curve, Interval interval, double y)
	{
		for (int i = 1; i < curve.size(); i++)
		{
			// Search for a crossing point
			Vec p1 = curve.get(i - 1);
			Vec p2 = curve.get(i);
			// The mixed <= and > comparisons count a segment touching y exactly once. A flat
			// segment lying on y never matches, so factor never divides by zero here.
			if (
					(p1.y() <= y && p2.y() > y)
					||
					(p1.y() > y && p2.y() <= y)
					)
			{
				// Crossing point
				// Crossing factor
				double factor = (y - p1.y()) / (p2.y() - p1.y());
				double xCross = p1.x() + factor * (p2.x() - p1.x());
				// A crossing outside the interval is skipped and the search goes on. The first
				// crossing inside the interval is returned.
				if (interval.containsValue(xCross))
				{
					return Vecs.xy(xCross, y);
				}
			}
		}
		return null;
	}



	/**
	 * Clamp the y values of the curve so that the minimum is no less than relativeMin times the maximum y.
	 * This can be used to remove low signal noise before interpolating over gaps in a curve
	 * 
	 * @param curve
	 * @param relativeMin
	 * @return
	 */
	public static List<Vec> relativeMinClamp(List<Vec> curve, double relativeMin)
	{
		// This uses the largest y. If max is negative, the clamp rises above it.
		double max = curve.get(findBoundIndex(curve, true, 1)).y();
		double clampVal = max * relativeMin;
		List<Vec> res = new ArrayList<Vec>(curve.size());
		for (Vec v : curve)
		{
			res.add(Vecs.xy(v.x(), Math.max(v.y(), clampVal)));
		}
		return res;
	}

	
	/**
	 * Subtract the "subtract" curve from the data
	 * @param curve
	 * @param subtract
	 * @return
	 */
	public static List<Vec> subtractCurve(List<Vec> curve, List<Vec> subtract)
	{
		// Points are paired by index, and the x values come from curve only.
		int size = Math.min(curve.size(), subtract.size());
		
		List<Vec> res = new ArrayList<Vec>(size);
		
		for (int i = 0; i < size; i++)
		{
			Vec d = curve.get(i);
			Vec s = subtract.get(i);
			res.add(Vecs.xy(d.x(), d.y() - s.y()));
		}
		return res;
	}

	/**
	 * Linearly interpolate the y value at the given x, extrapolating from the end segments
	 * when x lies outside the curve
	 * @param curve
	 * @param val
	 * @return
	 */
	public static double interpolate(List<Vec> curve, double val)
	{
		Vec a = null;
		Vec b = null;
		
		// At least two points are needed. Values outside the range are extrapolated along the end
		// segment.
		Vec v1 = curve.get(0);
		Vec v2 = curve.get(1);
		
		Vec vn = curve.get(curve.size() - 2);
		Vec vn1 = curve.get(curve.size() - 1);

		
		if (val <= v1.x())
		{
			a = v1;
			b = v2;
		}
		else if (val >= vn1.x())
		{
			a = vn;
			b = vn1;
		}
		else
		{
			// The search starts at 1 so that index - 1 is always valid.
			int index = 1;
			while (curve.get(index).x() < val)
			{
				index++;
			}
			a = curve.get(index - 1);
			b = curve.get(index);
		}
		
		double grad = (val - a.x()) / (b.x() - a.x());
		return Vecs.interpolate(a, b, grad).y();
	}
	
	/**
	 * Clamp the curve to be no smaller than the min and no bigger than the max of the interval
	 * @param curve
	 * @param interval
	 * @return
	 */
	public static List<Vec> clamp(List<Vec> curve, IntervalDefault interval)
	{
		List<Vec> res = new ArrayList<Vec>();
		for (Vec v : curve)
		{
			res.add(Vecs.xy(v.x(), interval.limitValue(v.y(), Interval.LimitMethod.CLIP_LIMIT)));
		}
		return res;
	}
	
	
	
	/**
	 * Extract a single component into its own curve
	 * @param curve
	 * @param component
	 * @return
	 */
	public static List<Double> extractComponent(List<Vec> curve, int component)
	{
		List<Double> res = new ArrayList<Double>(curve.size());
		
		for (Vec v : curve)
		{
			res.add(v.val(component));
		}
		return res;
	}
	
}
