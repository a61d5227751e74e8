/*
 * Fits a two-sided peak model to a list of Vec points. Left of breakX the curve is leftBase +
 * leftAmplitude*exp(-((x-breakX)/leftWidth)^2/2), and right of it the same form uses the right
 * fields. estimate() puts breakX at the highest point and fits each side on its own. For each side
 * it tries 100 trial heights and keeps the one with the least squared error on that side. It then
 * merges the two fits field by field through getParam/setParam, whose ids are mapped by
 * ParamIndexMap. evaluateModel and evaluateBase turn a fitted instance into curve points, but
 * neither reads tailLevel or slope.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

final class GaussConstantEstimation {
	
	/**
	 * estimate never assigns tailLevel or slope, so they come out 0.0.
	 */
	public double tailLevel;    
	public double breakX;       
	public double slope;        
	public double leftBase;
	public double rightBase;
	public double leftAmplitude;
	public double rightAmplitude;
	public double leftWidth;
	public double rightWidth;
	
	/**
	 * Reads the field for an id in 1..9. The id indexes ParamIndexMap.paramIndex at id-1, and the
	 * stored case code picks the field; for example, id 6 reads slot 5, which holds 1, so
	 * leftAmplitude is returned. An unmapped slot (0) yields 0.0, and an id outside 1..9 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private double getParam(int id) {
		switch (ParamIndexMap.paramIndex[id-1]) {
		case 1:
			return leftAmplitude;
			
		case 2:
			return rightAmplitude;
			
		case 3: 
			return leftBase;
			
		case 4: 
			return rightBase;
			
		case 5: 
			return leftWidth;

		case 6: 
			return rightWidth;

		case 7: 
			return breakX;
			
		case 8: 
			return tailLevel;
			
		case 9: 
			return slope;
			
		default: 
			return 0.0;
			
		}		
	}
	
	/**
	 * Writes a field through the same id mapping as getParam; an unmapped slot only prints a
	 * message and changes nothing.
	 */
	private void setParam(int id, double value) {
		switch (ParamIndexMap.paramIndex[id-1]) {
		case 1:
			leftAmplitude = value;
			break;
			
		case 2:
			rightAmplitude = value;
			break;
			
		case 3: 
			leftBase = value;
			break;
			
		case 4: 
			rightBase = value;
			break;
			
		case 5: 
			leftWidth = value;
			break;

		case 6: 
			rightWidth = value;
			break;

		case 7: 
			breakX = value;
			break;
			
		case 8: 
			tailLevel = value;
			break;
			
		case 9: 
			slope = value;
			break;
			
		default: 
			System.out.println("Invalid parameter in GaussConstantEstimation.set");
			
		}		
	}
	
	/**
	 * Returns a new list with one Vec per input point, keeping each x and holding the model value
	 * there; every input element must be a Vec.
	 */
	public final List	evaluateModel(final List points)
	{
		double					x;
		final List		result	= new ArrayList(
			points.size());

		for (int i = 0; i < points.size(); ++i)
		{
			x = ((Vec) points.get(i)).x(
				);

			// At the peak both exponentials are exp(0) = 1, so the value is the larger of the two
			// side heights. Example: leftBase 1 + leftAmplitude 4 = 5 beats rightBase 2 +
			// rightAmplitude 2.5 = 4.5.
			if (x == breakX)
			{
				result.add(Vecs.xy(
					x,
					Math.max(
						leftBase
							+ leftAmplitude
							* Math.exp(-Math.pow(
								Math.abs(
									x
									- breakX)
									/ leftWidth,
								2.0)
								/ 2.0),
						rightBase
							+ rightAmplitude
							* Math.exp(-Math.pow(
								Math.abs(
									x
									- breakX)
									/ (rightWidth),
								2.0)
								/ 2.0))));
			}
			else if (x < breakX)
			{
				// Example: breakX 60, leftWidth 2 and x 58 give exp(-(2/2)^2/2) = exp(-0.5), about
				// 0.607 of leftAmplitude above leftBase.
				result.add(Vecs.xy(
					x,
					leftBase + leftAmplitude
						* Math.exp(
							-Math.pow(
								Math.abs(
									x
										- breakX)
									/ leftWidth,
								2)
								/ 2)));
			}
			else
			{
				result.add(Vecs.xy(
					x,
					rightBase + rightAmplitude
						* Math.exp(
							-Math.pow(
								Math.abs(
									x
										- breakX)
									/ (rightWidth),
								2)
								/ 2)));
			}
		}

		return result;
	}
	
	/**
	 * Returns the step baseline: leftBase for x below breakX and rightBase from breakX on. Unlike
	 * evaluateModel, the point exactly at breakX takes the right side.
	 */
	public final List	evaluateBase(final List points)
	{
		double	x;
		final List		result	= new ArrayList(
			points.size());

		for (int i = 0; i < points.size(); ++i)
		{
			x = ((Vec) points.get(i)).x();

			if (x < breakX)
			{
				result.add(Vecs.xy(x, leftBase));
			}
			else
			{
				result.add(Vecs.xy(x, rightBase));
			}
		}

		return result;
	}
	
	/**
	 * Assumes the points are ordered by x and evenly spaced: the first and last x set the range,
	 * and their mean step serves as dx for every point.
	 */
	public static GaussConstantEstimation estimate(List points) {
		// Starting at 0.0 means only a strictly positive y can become the peak, and on ties the
		// first one is kept. If no y exceeds 0, maxPoint stays null and max.y() below throws
		// NullPointerException.
		double maxY = 0.0;
		Vec   maxPoint = null;
		for (int idx = 0; idx < points.size(); idx++) {
			Vec currPoint = (Vec)points.get(idx);
			double y = currPoint.y();
			if (y > maxY) {
				maxY = y;
				maxPoint = currPoint;
			}
		}
		final Vec breakPoint = maxPoint;
		GaussConstantEstimation est1 = null;
		GaussConstantEstimation est2 = null;
		// Pass 0 fits the left side, from the first point through the peak. Pass 1 fits the right
		// side, from the peak to the last point.
		for (int loop = 0; loop < 2; loop++) {
			final int searchPoints = 100;
			final double[] fraction = new double[searchPoints];
			final double[] error = new double[searchPoints];
			final GaussConstantEstimation[] est = new GaussConstantEstimation[searchPoints];
			double minError = Double.POSITIVE_INFINITY;
			int    minIdx = -1;
			for (int idx = 0; idx < searchPoints; idx++) {
				// fraction runs 0.01, 0.02, ... 1.00. It enters only through hValue; everything
				// else in this body is the same for all 100 trials.
				fraction[idx] = (double)(idx + 1) / searchPoints;

				double breakX, left, right;
				
				final double frac = fraction[idx];
				final boolean leftLoop = (loop == 0);
				final Vec max = breakPoint;
				final List p = points;
				GaussConstantEstimation newEst = new GaussConstantEstimation();
				double k = Math.sqrt(Math.PI / 2);
				int nPoints = p.size();
				left = ((Vec)p.get(0)).x();
				right = ((Vec)p.get(nPoints - 1)).x();
				// Average x step: for 101 points from 50 to 100 it is (100-50)/100 = 0.5, used as
				// the width of each rectangle in the sums A and B.
				double coefficient = (right - left) / (nPoints - 1);
				double maxValue = max.y();
				breakX = max.x();
				double bndX = leftLoop?left:right;
				int maxIdx = p.indexOf(max);
				double A, B, C;
				// A sums the area under the data on the fitted side, and B its first moment about
				// the peak x; both sums include the peak point.
				if(leftLoop) {
					A = B = C = 0.0;
					for(int j = 0; j <= maxIdx; j++) {
						Vec point = (Vec) p.get(j);
						double x = point.x(), y = point.y();
						A += y * coefficient;
						B += y * Math.abs(x - breakX) * coefficient;
					}					
				} else {
					A = B = C = 0.0;
					for(int j = maxIdx; j < p.size(); j++) {
						Vec point = (Vec) p.get(j);
						double x = point.x(), y = point.y();
						A += y * coefficient; 
						B += y * Math.abs(x - breakX) * coefficient;
					}					
				}
				// distance from the peak to the boundary on the fitted side
				C = leftLoop ? breakX - bndX : bndX - breakX;
				// Trial value frac times the peak height; for a peak of 2.0 and frac 0.25 it is
				// 0.5.
				double hValue = frac * maxValue;
				double D = (A * C) - (2.0 * B);
				double F = (B) - (C * C) * hValue / (2.0);
				// quadratic in the width
				double qa = (-2.0) / D - 1.0/F;
				double qb = k * C / D;
				double qc = C * C / (2.0) / F;
				double delta = qb * qb - 4.0 * qa * qc;
				double answer1, answer2, answer, sigma, base;
				// A negative delta makes both roots NaN, and that trial's error then fails the
				// minError test. The positive root is preferred; if answer1 is not positive,
				// answer2 is used even when it is not positive either.
				answer1 = (-qb + Math.sqrt(delta)) / (2.0 * qa);
				answer2 = (-qb - Math.sqrt(delta)) / (2.0 * qa);
				answer = answer1 > 0.0?answer1:answer2;
				sigma = answer;
				double amplitude = F / (sigma * sigma - C * C / 2.0);
				// Sets base so the model's area matches A: base*C for the flat part plus
				// k*sigma*amplitude, the area of a half-Gaussian, with k = sqrt(pi/2).
				base = (A - k * sigma * amplitude) / C;
				// Only breakX and this side's three fields are set; the other side's fields stay
				// 0.0.
				newEst.breakX = max.x();
				if(leftLoop) {
					newEst.leftBase = base;
					newEst.leftAmplitude = amplitude;
					newEst.leftWidth = sigma;
				} else {
					newEst.rightBase = base;
					newEst.rightAmplitude = amplitude;
					newEst.rightWidth = sigma;
				}
				est[idx] = newEst;

				
				double sum_errsq;
		        final boolean left2 = (loop == 0);
		        final List points2	= points;
		 		final GaussConstantEstimation candidate = est[idx];
		        sum_errsq = 0;
		        for (int j = 0; j < points2.size(); ++j)
		        {
		            final Vec pt = (Vec) points2.get(j);
		            double x = pt.x();

		            // The error counts only the fitted side: x below breakX for the left pass, and
		            // breakX and above for the right pass. The peak point therefore weighs on the
		            // right fit only.
		            if (x < candidate.breakX)
		            {
		                if (left2)
		                {
		                	sum_errsq += Math.pow(
		                        (candidate.leftBase + candidate.leftAmplitude
		                            * Math.exp(
		                                -Math.pow(Math.abs(x
		                                    - candidate.breakX)
		                                    / (candidate.leftWidth),
		                                    2)
		                                    / 2))
		                            - pt.y(),
		                        2);
		                }
		            }
		            else
		            {
		                if (!left2)
		                {
		                	sum_errsq += Math.pow(
		                        candidate.rightBase
		                            + candidate.rightAmplitude
		                            * Math.exp(-Math.pow(
		                                Math.abs(x
		                                    - candidate.breakX)
		                                    / (candidate.rightWidth),
		                                2)
		                                / 2)
		                            - pt.y(),
		                        2);
		                }
		            }
		            
		        }
		        
				error[idx] = sum_errsq;
				// Strict < keeps the earliest fraction on ties and skips NaN errors. If all 100
				// errors are NaN, minIdx stays -1 and est[minIdx] throws
				// ArrayIndexOutOfBoundsException.
				if ((error[idx]) < minError) {
				    minError = error[idx];
				    minIdx = idx;
				}
			}
			if (loop == 0) { // left direction
				est1 = est[minIdx];
			} else { // right direction
				est2 = est[minIdx];
			}
		}

		// combine estimates
		final GaussConstantEstimation e1 = est1;
		final GaussConstantEstimation e2 = est2;
		final GaussConstantEstimation result = new GaussConstantEstimation();
		// Both passes set breakX to the same peak x, so this message is not expected; the merge
		// goes on regardless.
		if (e1.breakX != e2.breakX) {
		    System.out
		        .println("Unexpected case in GaussConstantEstimation.combine");
		}
		// Fields whose ids are in leftIds come from the left fit, and those in rightIds from the
		// right fit. A field in neither list keeps the 0.0 of the new result, and an id in both
		// takes the right fit's value because that loop runs last.
		int[] ids = ParamIds.leftIds();
		int[] useArray = ids;
		int len = useArray.length;
		for (int i = 0; i < len; i++) {
		    int id = useArray[i];
		    result.setParam(id, e1.getParam(id));
		}
		ids = ParamIds.rightIds();
		useArray = ids;
		len = useArray.length;
		for (int i = 0; i < len; i++) {
		    int id = useArray[i];
		    result.setParam(id, e2.getParam(id));
		}
		return result;
	}

}
