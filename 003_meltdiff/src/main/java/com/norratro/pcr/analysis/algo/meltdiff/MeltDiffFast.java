/*
 * Locates melt peaks on a curve. The curve is smoothed with a normal kernel table, and its slope
 * at every point is estimated by kernel-weighted linear regression. The slope curve, optionally
 * negated, is then searched inside each threshold's x window. Each window yields one entry: a
 * refined peak position when the slope there exceeds the threshold's y, otherwise null, so the
 * peak list stays aligned with the threshold list. A kernel such as the one distribution() returns
 * supplies both the weights and the window radius.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import com.norratro.maths.curve.CurveUtils;
import com.norratro.maths.function.DoubleFunction;
import com.norratro.maths.function.NormalPeak;
import com.norratro.maths.function.Polynomial;
import com.norratro.maths.function.SymmetricFunctionLUTWithinRadius;
import com.norratro.maths.interval.Interval;
import com.norratro.maths.interval.Interval.LimitMethod;
import com.norratro.maths.interval.IntervalDefault;
import com.norratro.pcr.analysis.melt.MeltCall;
import com.norratro.pcr.analysis.melt.impl.MeltCallDefault;
import com.norratro.pcr.analysis.melt.impl.MeltPeakDefault;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.util.GeneralUtils;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class MeltDiffFast {

	
	private final static Logger logger = GeneralUtils.logger(MeltDiffFast.class);		
		
	/**
	 * One shared empty map is handed to every MeltCallDefault this class builds.
	 */
	private static final Map emptyMap = new HashMap(0);
	
	/**
	 * Normal peak with the given standard deviation, tabulated with 512 entries and cut off at
	 * three standard deviations; call uses that cut-off as its radius.
	 */
	public static SymmetricFunctionLUTWithinRadius distribution(double sd) { //standard deviation
		NormalPeak fpeak = new NormalPeak(sd);
		return new SymmetricFunctionLUTWithinRadius(fpeak,3.0*sd,512);
	}
	
	public static MeltCall call(List<Vec> curve,boolean useNegative, List<HThreshold> thresholds,SymmetricFunctionLUTWithinRadius fpeak) {
		
		// Fewer than two points gives an empty call instead of a derivative.
		if (curve==null||curve.size()<2) {
			return new MeltCallDefault(new LinkedList(),emptyMap,new LinkedList<Vec>(), new LinkedList<Vec>());
		}
		List<Vec> average = CurveUtils.averageUsingFunction(curve, fpeak,fpeak.getRadius());
		List<Vec> deriv = localLinearRegression(curve,fpeak,fpeak.getRadius());
		if (useNegative) {
			deriv=CurveUtils.negate(deriv);
		}
		
		List peaks = new ArrayList(thresholds.size());
		
		for (HThreshold th : thresholds) {
			Interval interval = new IntervalDefault(th.minX().get(),th.maxX().get());
			
			
				try {
					List<Vec> curve1 = deriv;
					int index = CurveUtils.findBoundIndexInComponentInterval(curve1,true,1,interval,0);
					if (index==-1){
						throw new MeltDiffException("No Points");
					}
					Vec peak0;
					// Vertex refinement needs both neighbours inside the list and inside the
					// window; otherwise the raw point is kept.
					if (index==0||index==curve1.size()-1||!interval.containsValue(curve1.get(index-1).x())||!interval.containsValue(curve1.get(index+1).x())) {
						peak0=curve1.get(index);
					} else {
						// Example: through (1,1),(2,3),(3,2) the parabola peaks at x=6.5/3≈2.17,
						// which is then clipped into the window and evaluated on the polynomial.
						Polynomial p = Polynomial.quadraticFromThreePoints(curve1.get(index-1), curve1.get(index),curve1.get(index+1));
						double x =-p.parameter(1)/(2*p.parameter(2)); //vertex of the fitted parabola
						x = interval.limitValue(x, LimitMethod.CLIP_LIMIT);
						peak0=Vecs.xy(x, p.applyPrimitive(x));
						
					}
					
					Vec peak = peak0;
					if (!interval.containsValue(peak.x())) {
						logger.warning("NA: Got value "+peak.x()+" outside interval "+interval);
					}
					// Strictly greater, so a slope equal to the threshold y counts as no peak.
					if (peak.y()>th.y().get()) {
						peaks.add(new MeltPeakDefault(peak.x()));
					} else {
						peaks.add(null);
					}
				} catch (MeltDiffException e) {
					peaks.add(null);
				}
			
			
		}
		
		return new MeltCallDefault(peaks,emptyMap,deriv,average);
	}
	
	
	// Weighted local linear regression; returns the fitted slope at each x.
	private static List<Vec> localLinearRegression(List<Vec> data, final DoubleFunction w,final double radius) {

		List<Vec> result = new ArrayList<Vec>(data.size());
		for (int i=0;i<data.size();i++) {
			double x0 = data.get(i).x();
			double sumXWsquaredY=0.0;
			double sumXWsquared=0.0;
			double sumXWsquaredT=0.0;
			double sumT=0.0;
			double T2=0.0;
			for (int i2=0;i2<data.size();i2++) {
				final Vec xy = data.get(i2);
				double x = xy.x();
				// Only points strictly closer than radius take part, and each weight is the square
				// of the kernel value. The point itself is always included when radius is
				// positive.
				if (Math.abs(x-x0)<radius) {
					double y = xy.y();
					final double weightPrimitive = w.applyPrimitive(x-x0);
					final double weight = weightPrimitive*weightPrimitive;
					sumXWsquaredY=sumXWsquaredY+weight*x*y;
					sumXWsquaredT=sumXWsquaredT+weight*y;
					sumXWsquared=sumXWsquared+weight*x*x;
					sumT=sumT+weight*x;
					T2=T2+weight;
				}
			}
			// Weighted least-squares slope (W·Σwxy − Σwx·Σwy)/(W·Σwx² − (Σwx)²); with equal
			// weights on (0,0),(1,2),(2,4) this is (30−18)/(15−9)=2. A lone point in the window
			// makes it 0/0, giving NaN.
			double b = (T2*sumXWsquaredY-sumT*sumXWsquaredT)/(T2*sumXWsquared-sumT*sumT);
			result.add(Vecs.xy(x0,b));
		}
		return result;
		
	}

}
