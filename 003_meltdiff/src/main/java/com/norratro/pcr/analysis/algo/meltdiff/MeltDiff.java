package com.norratro.pcr.analysis.algo.meltdiff;

import com.norratro.maths.curve.CurveUtils;
import com.norratro.maths.function.DoubleFunctionWithParameters;
import com.norratro.maths.function.NormalPeak;
import com.norratro.maths.function.Polynomial;
import com.norratro.maths.interval.Interval;
import com.norratro.maths.interval.IntervalDefault;
import com.norratro.pcr.analysis.melt.MeltCall;
import com.norratro.pcr.analysis.melt.impl.MeltCallDefault;
import com.norratro.pcr.analysis.melt.impl.MeltPeakDefault;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.util.GeneralUtils;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Class implementing the MeltDiff algorithm.
 */
public class MeltDiff 
{
	private static final Logger logger = GeneralUtils.logger(MeltDiff.class);

	/**
	 * One map shared by every call result across all threads.
	 */
	private static final Map cache = new HashMap(0);

	/*
	 * For each threshold, the call is defined as:
	 * 
	 * 	if peak value above threshold T, CALL POSITIVE at temp indicated by peak of curve
	 *  else NO CALL
	 */
	/**
	 * Returns a MeltCall built using MeltDiff with specified thresholds.
	 * @param curve the melt curve
	 * @param inverted If true, the fitted curve is negated before peaks are located.
	 * @param thresholds thresholds. Note: These should be peak thresholds 
	 * i.e. limit on value at peak of curve, NOT the value at a fixed melt temperature.
	 * @return the call, with one peak or null per threshold
	 */
	public static MeltCall call(List curve, boolean inverted, List thresholds)
	{
		double normalPeakVariance = 1;
		return call(curve,inverted,thresholds,normalPeakVariance);
	}
	
	public static MeltCall call(List curve, boolean inverted, List thresholds, double normalPeakVariance)
	{
		// Fewer than two points gives an empty call with no peaks, curves or labels.
		if(curve == null || curve.size() < 2) 
		{
			return new MeltCallDefault(new LinkedList(),cache,new LinkedList(),new LinkedList());
		}
		
		NormalPeak localRegressionFunction = new NormalPeak(normalPeakVariance);
		// Window of three times the variance; only points strictly closer than it to each x count.
		List localRegressionResults = localRegression(curve,localRegressionFunction,normalPeakVariance*3);
		List labelledResults = CurveUtils.averageUsingFunction(curve,localRegressionFunction,normalPeakVariance*3);
		
		List finalCurve;
		if(inverted)
		{
			finalCurve = CurveUtils.scale(localRegressionResults,Vecs.xy(1,-1));
		}
		else
		{
			finalCurve = localRegressionResults;
		}

		List calls = new ArrayList(thresholds.size());
		for(Iterator thi = thresholds.iterator(); thi.hasNext(); )
		{
			HThreshold t = (HThreshold)thi.next();
			// Thresholds must hold Double values for minX, maxX and y or the casts throw.
			Interval bounds = new IntervalDefault(((Double)(t.minX().get())).doubleValue(),((Double)(t.maxX().get())).doubleValue());
			try
			{
				// Index of the highest y of the curve in the threshold's x range, or -1 when no
				// point lies in it.
				int boundIndex = CurveUtils.findBoundIndexInComponentInterval(finalCurve,true,1,bounds,0);
				
				//It is possible that the curve doesn't intersect the interval
				// In this case, the algorithm returns -1.
				if(boundIndex == -1)
				{
					throw new MeltDiffException("No Points");
				}
				
				Vec local;
				if(boundIndex == 0 || boundIndex == finalCurve.size() - 1)
				{
					local =  (Vec)(finalCurve.get(boundIndex));
				}
				else
				{
					// Refines the peak with a parabola only if both neighbours are also in range;
					// the vertex x is clipped to bounds.
					if(bounds.containsValue(((Vec)(finalCurve.get(boundIndex - 1))).x()) &&
					   bounds.containsValue(((Vec)(finalCurve.get(boundIndex + 1))).x()))
					{
						Polynomial p = Polynomial.quadraticFromThreePoints((Vec)(finalCurve.get(boundIndex - 1)),(Vec)(finalCurve.get(boundIndex)),(Vec)(finalCurve.get(boundIndex + 1)));
						double x = bounds.limitValue(-p.parameter(1)/(2.0*p.parameter(2)),Interval.LimitMethod.CLIP_LIMIT);
						local = Vecs.xy(x,p.applyPrimitive(x));
					}
					else
					{
						local =  (Vec)(finalCurve.get(boundIndex));
					}
				}
				
				// warn if the peak lies outside the interval
				if(!bounds.containsValue(local.x()))
				{
					logger.warning("NA: Got value "+local.x()+" outside interval "+bounds);
				}
				
				Double peak = new Double(local.y());

				// Strictly greater: a peak equal to the threshold gives no call.
				if(peak.doubleValue() > ((Double)(t.y().get())).doubleValue())
				{
					calls.add(new MeltPeakDefault(local.x()));
				}
				else
				{
					calls.add(null);
				}
			}
			catch(MeltDiffException e)
			{
				// Each threshold adds exactly one entry, a peak or null, so calls line up with
				// thresholds.
				calls.add(null);
			}
		}
		return new MeltCallDefault(calls,cache,finalCurve,labelledResults);

	}

	
	
	private static List localRegression(List curve,DoubleFunctionWithParameters weightingFunction,double windowSize)
	{
		List returnVals = new ArrayList(curve.size());
		for(int j = 0; j < curve.size(); j++)
		{
			double xval = ((Vec)(curve.get(j))).x();
			double sxy,sx,sy,sxx,ww;
			sxy = 0.0;
			sx = 0.0;
			sy = 0.0;
			sxx = 0.0;
			ww = 0.0;
			for(int i = 0; i < curve.size(); i++)
			{
				Vec v = (Vec)(curve.get(i));
				double x = v.x();
				if(Math.abs(x - xval) < windowSize)
				{
					double y  = v.y();
					double w = weightingFunction.applyPrimitive(x - xval);
					double w2 = w*w;
					sx+= w2*x;
					sy+= w2*y;
					sxy += w2*x*y;
					sxx += w2*x*x;
					ww += w2;
				}
			}
			// Each x gets the weighted slope of y on x at that x, with weights squared, so the
			// output is a smoothed derivative. When fewer than two distinct x lie in the window,
			// the division is by zero and gives NaN.
			returnVals.add(Vecs.xy(xval,(ww*sxy - sx*sy)/(ww*sxx - sx*sx)));
		}
		return returnVals;
	}
	
}
