/*
 * Builds a smooth curve from sampled (x, y) points by fitting, at every sample, a three-term
 * Legendre series (constant, linear, quadratic) to the piecewise-linear data inside a window of
 * half-width smoothing. Between two neighbouring sample centers the curve blends the two series
 * linearly. createPiece projects the data onto each series; near the data ends it shifts and
 * shrinks the window first, then uses reparametrize to move the series back onto the sample.
 * valueAt, derivativeAt and integrate find the enclosing pair of pieces with getIndex. The Newton
 * methods use these to move a point toward the position where the slope's first moment over a
 * window is zero.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.vector.Vec;

public class ContinuousFit {
	
	/**
	 * Integral of the fitted curve from <b>from</b> to <b>to</b>
	 */
	public double integrate(double from, double to) {
		// Returns 0 when either endpoint lies outside the first-to-last center range. Otherwise it
		// sums the exact integral of the blended curve over each segment between adjacent centers
		// that the range touches.
		int lowerIndex, upperIndex;
		lowerIndex = this.getIndex(from);
		upperIndex = this.getIndex(to);
		if (lowerIndex < 0 || upperIndex < 0) {
			return 0;
		}
		double totalIntegral = 0;
		for (int index = lowerIndex; index <= upperIndex; index++) {
		
			LegendreSeries lowerPiece, upperPiece;
			lowerPiece = this.pieces.get(index);
			upperPiece = this.pieces.get(index + 1);
			
			double lowerBound, upperBound;
			lowerBound = from;
			upperBound = to;
			
			// Clips [from, to] to the current segment [lp, up], so every segment adds only its own
			// overlap with the requested range.
			if (lowerBound < lowerPiece.center) {
				lowerBound = lowerPiece.center;
			}
			if (upperBound > upperPiece.center) {
				upperBound = upperPiece.center;
			}
			
			double lb, ub;
			lb = lowerBound;
			ub = upperBound;
			
			double lp, up; // lowerPiece.center and upperPiece.center
			lp = lowerPiece.center;
			up = upperPiece.center;
			
			double span = up - lp; // distance between the two centers
			
			double ls; // lowerPiece.scale;
			ls = lowerPiece.scale;
			
			// Lower piece term: the blend weight (up - x)/span multiplies constant + slope*u +
			// curvature*(3u²-1)/2, with u = (x - lp)/ls. Each bracket is that product's
			// antiderivative evaluated at ub minus its value at lb.
			double lowerContribution = lowerPiece.constant * (
					(span*ub - ub*ub/2 + ub*lp) / span
					- (span*lb - lb*lb/2 + lb*lp) / span
					) + lowerPiece.slope * (
							(-ub*ub*ub/3 - ub*lp*(span+lp) + ub*ub*(span+lp*2)/2) / (ls*span)
					- (-lb*lb*lb/3 - lb*lp*(span+lp) + lb*lb*(span+lp*2)/2) / (ls*span)
					) + lowerPiece.curvature * (ub*(ls*2*ls*(span*-2+ub-lp*2)+span*4*(ub*ub-ub*3*lp+lp*3*lp)-3*(ub*ub*ub-ub*4*ub*lp+ub*6*lp*lp-lp*4*lp*lp))/(ls*8*ls*span)
							  - lb*(ls*2*ls*(span*-2+lb-lp*2)+span*4*(lb*lb-lb*3*lp+lp*3*lp)-3*(lb*lb*lb-lb*4*lb*lp+lb*6*lp*lp-lp*4*lp*lp))/(ls*8*ls*span));
			// Upper piece term: the weight is (x - lp)/span and u = (x - up)/ls. The lower piece's
			// scale is used here too, which is consistent because createPiece leaves every piece
			// with scale equal to smoothing.
			totalIntegral += lowerContribution
			+ upperPiece.constant * ((ub*ub / 2 - ub*lp) / span - (lb*lb/2 - lb*lp) / span)
			+ upperPiece.slope * (ub*(ub*2*ub + lp*6*up - ub*3*(lp + up)) / (ls*6*span)
							 - lb*(lb*2*lb + lp*6*up - lb*3*(lp + up)) / (ls*6*span))
			+ upperPiece.curvature * (ub*(ub*3*ub*ub-ls*2*ls*(ub-lp*2)-lp*12*up*up
								+ub*6*up*(lp*2+up)-ub*4*ub*(lp+up*2))/(ls*8*ls*span)
							 - lb*(lb*3*lb*lb-ls*2*ls*(lb-lp*2)-lp*12*up*up
								+lb*6*up*(lp*2+up)-lb*4*lb*(lp+up*2))/(ls*8*ls*span));
		}
		
		return totalIntegral;
	}
	
	/**
	 * Linear blend of the two series around x: at centers 10 and 12 with x = 10.5, the coefficient
	 * is 0.25, so the result is 0.75*lower + 0.25*upper. Outside the range of centers it returns
	 * 0.
	 */
	public double valueAt(double x) {
		int idx;
		idx = this.getIndex(x);
		if (idx < 0) {
			return 0;
		}
		LegendreSeries lower, upper;
		lower = this.pieces.get(idx);
		upper = this.pieces.get(idx + 1);
		
		double lval, rval;
		lval = lower.evaluate(x);
		rval = upper.evaluate(x);
		
		double coefficient;
		coefficient = (x - lower.center) / (upper.center - lower.center);
		
		return lval * (1-coefficient) + rval * coefficient;
	}
	
/**
 * Exact derivative of valueAt by the product rule: each series' derivative is weighted as in
 * valueAt, plus each series' value times the blend weight's constant derivative ±1/span.
 */
public double derivativeAt(double x) {
		int idx;
		idx = this.getIndex(x);
		if (idx < 0) {
			return 0;
		}
		LegendreSeries lower, upper;
		lower = this.pieces.get(idx);
		upper = this.pieces.get(idx + 1);
		
		double lval, rval;
		lval = lower.evaluate(x);
		rval = upper.evaluate(x);
		
		double lderiv, rderiv;
		lderiv = lower.derivative(x);
		rderiv = upper.derivative(x);
		
		double coefficient, dcoefficient;
		dcoefficient = 1/(upper.center - lower.center);
		coefficient = (x - lower.center) / (upper.center - lower.center);
		
		return lderiv * (1 - coefficient) + lval * (-dcoefficient) + rderiv * coefficient + rval * (dcoefficient);
	}
	
	/**
	 * Returns -1 outside [first center, last center]. Otherwise it returns i with center(i) <= x <
	 * center(i+1), or size-2 when x equals the last center, so i+1 is always a valid piece. This
	 * relies on the centers increasing, which holds when the input points are sorted by x.
	 */
	public int getIndex(double x) {
		if ( x < pieces.get(0).center) {
			return -1;
		}
		if ( x > pieces.get(pieces.size() - 1).center) {
			return -1;
		}
		return findSegment(x, 0, pieces.size() - 1);
	}
	
	/**
	 * Binary search that keeps center(start) <= x and narrows [start, end] until the two indices
	 * are adjacent.
	 */
	private int findSegment(double x, int start, int end) {
		if (end == start + 1) {
			return start;
		}
		int mid = (end + start) / 2;
		if (x < pieces.get(mid).center) {
			return findSegment(x, start, mid);
		} else {
			return findSegment(x, mid, end);
		}
	}
	
	/**
	 * One series per accepted sample, in input order. After construction, each center equals its
	 * sample's x and each scale equals smoothing.
	 */
	private List<LegendreSeries> pieces;
	
	/**
	 * Creates one piece per point. The points are expected to be sorted by x.
	 */
	public ContinuousFit(List<Vec> set, double smoothing) {
		this.pieces = new ArrayList<LegendreSeries>(set.size());
		for (int i = 0; i < set.size(); i++) {
			LegendreSeries sr;
			sr = this.createPiece(set, i, smoothing);
			this.pieces.add(sr);
		}
	}
	
	/**
	 * Keeps only samples with from <= x <= to. Each piece is still fitted against the whole set,
	 * including its end bounds.
	 */
	public ContinuousFit(List<Vec> set, double smoothing, double from, double to) {
		this.pieces = new ArrayList<LegendreSeries>(set.size());
		for (int i = 0; i < set.size(); i++) {
			if ((set.get(i).x() >= from) && (set.get(i).x() <= to)) {
				LegendreSeries sr;
				sr = this.createPiece(set, i, smoothing);
				this.pieces.add(sr);
			}
		}
	}
	
	/**
	 * Computes Legendre coefficients over t = (x - center)/scale in [-1, 1]. Each coefficient is
	 * (2k+1)/2 times the integral of the interpolated data times P_k(t), summed segment by
	 * segment.
	 */
	private LegendreSeries createPiece(List<Vec> set, int idx, double smoothing) {
		LegendreSeries answer = new LegendreSeries();
		
		answer.center = set.get(idx).x();
		answer.scale = smoothing;
		double left, right;
		left = set.get(0).x();
		right = set.get(set.size() - 1).x();
		boolean leftBound = false;
		boolean rightBound = false;
		// The window must stay within the data. Example: center 1, scale 2, left 0 gives delta
		// 0.5, center 1.5 and scale 1.5, so the window's lower edge lands exactly on 0.
		if (answer.center - answer.scale < left) {
			double delta = (left - (answer.center - answer.scale)) / 2;
			answer.center += delta;
			answer.scale -= delta;
			leftBound = true;
		}
		if (answer.center + answer.scale > right) {
			double delta = (answer.center + answer.scale - right) / 2;
			answer.center -= delta;
			answer.scale -= delta;
			rightBound = true;
		}
		
		double lowerBound, upperBound;
		lowerBound = answer.center - answer.scale;
		upperBound = answer.center + answer.scale;
		
		// Walks left from the sample over segments [i-1, i] until a segment lies wholly below the
		// window.
		for (int i = idx; i > 0; i--) {
			Vec prevPoint;
			prevPoint = set.get(i - 1);
			Vec thisPoint;
			thisPoint = set.get(i);
			if (thisPoint.x() < lowerBound) {
				break;
			}
			
			double a; // P_i.x()
			a = (prevPoint.x() - answer.center) / answer.scale;
			double b; // P_i.y()
			b = prevPoint.y();
			
			double c; // P_{i+1}.x()
			c = (thisPoint.x() - answer.center) / answer.scale;
			double d; // P_{i+1}.y()
			d = thisPoint.y();
			
			double slope;
			slope = (d-b) / (c-a);
			double linConstant;
			linConstant = b - slope * a;
			
			// Only the part of a segment inside t >= -1 is integrated.
			double integrationBound = a;
			if (a < -1) {
				integrationBound = -1;
			}
			
			// The integral of (linConstant + slope*t) is the P0 projection; the slope line below
			// uses t times that line, giving P1.
			answer.constant += (linConstant * c + slope * Math.pow(c, 2) / 2) - 
				(linConstant * integrationBound + slope * Math.pow(integrationBound, 2) / 2);
			answer.slope += (linConstant * Math.pow(c, 2) / 2 + slope * Math.pow(c, 3) / 3) - 
			(linConstant * Math.pow(integrationBound, 2) / 2 + slope * Math.pow(integrationBound, 3) / 3);
			// P2 = (3t²-1)/2. Its product with the line integrates to linConstant*(t³-t)/2 +
			// slope*(3t⁴/4 - t²/2)/2.
			answer.curvature += linConstant * (Math.pow(c, 3) - c) / 2 + slope * (
					0.75 * Math.pow(c, 4) - Math.pow(c, 2) / 2) / 2 
					- (linConstant * (Math.pow(integrationBound, 3) - integrationBound) / 2
							+ slope * (0.75 * Math.pow(integrationBound, 4) - Math.pow(integrationBound, 2) / 2) / 2);
		}
		
		for (int i = idx; i < set.size() - 1; i++) {
			Vec prevPoint, nextPoint;
			prevPoint = set.get(i);
			nextPoint = set.get(i + 1);
			if (prevPoint.x() > upperBound) {
				break;
			}
			
			double a; // P_i.x()
			a = (prevPoint.x() - answer.center) / answer.scale;
			double b; // P_i.y()
			b = prevPoint.y();
			
			double c; // P_{i+1}.x()
			c = (nextPoint.x() - answer.center) / answer.scale;
			double d; // P_{i+1}.y()
			d = nextPoint.y();
			
			double slope;
			slope = (d-b) / (c-a);
			double linConstant;
			linConstant = b - slope * a;
			
			double integrationBound = c;
			if (c > 1) {
				integrationBound = 1;
			}
			
			answer.constant += (linConstant * integrationBound + slope * Math.pow(integrationBound, 2) / 2) - 
				(linConstant * a + slope * Math.pow(a, 2) / 2);
			answer.slope += (linConstant * Math.pow(integrationBound, 2) / 2 + slope * Math.pow(integrationBound, 3) / 3) - 
			(linConstant * Math.pow(a, 2) / 2 + slope * Math.pow(a, 3) / 3);
			answer.curvature += linConstant * (Math.pow(integrationBound, 3) - integrationBound) / 2 + slope * (
					0.75 * Math.pow(integrationBound, 4) - Math.pow(integrationBound, 2) / 2) / 2 
					- (linConstant * (Math.pow(a, 3) - a) / 2
							+ slope * (0.75 * Math.pow(a, 4) - Math.pow(a, 2) / 2) / 2);
		}
		
		// These divisors are the norms 2, 2/3 and 2/5 of P0, P1 and P2, which turn the inner
		// products into coefficients.
		answer.constant /= 2;
		answer.slope /= 2.00 / 3.00;
		answer.curvature /= 2.00 / 5.00;
		
		// A shifted window is re-expressed about the original sample and smoothing, so the stored
		// quadratic is extended beyond the window actually fitted.
		if (leftBound || rightBound) {
			this.reparametrize(answer, set.get(idx).x(), smoothing);
		}
		
		return answer;
	}
	
	/**
	 * Rewrites the same quadratic in the new variable v = (x - center)/scale. With u = d + r*v, d
	 * = (center - oldCenter)/oldScale and r = scale/oldScale, the P2 term expands to r²P2(v) +
	 * 3dr*v + (3d² + r² - 1)/2.
	 */
	public void reparametrize(LegendreSeries lg, double center, double scale) {
		double oldCenter = lg.center;
		double oldScale = lg.scale;
		
		double newConstant, newSlope, newCurvature;
		newConstant = lg.constant + lg.slope * (center - oldCenter) / oldScale +
		lg.curvature * (0.5) * (3 * Math.pow((center - oldCenter) / oldScale, 2) + 
				Math.pow(scale / oldScale, 2) - 1); 
		newSlope = lg.slope * scale / oldScale + 
			lg.curvature * 3 * (scale / oldScale) * (center - oldCenter) / oldScale;
		newCurvature = lg.curvature * Math.pow(scale / oldScale, 2);
		lg.constant = newConstant;
		lg.slope = newSlope;
		lg.curvature = newCurvature;
		lg.center = center;
		lg.scale = scale;
	}
	
	/**
	 * One damped Newton step on NewtonOptimize1, with NewtonOptimize2 as its derivative. It also
	 * prints the window's end values and integral to standard output.
	 */
	public double NewtonOptimize(double point, double windowSize, double NewtonWeight) {
		
		System.out.println(this.valueAt(point + windowSize) + "\t" +
				this.valueAt(point - windowSize) + "\t" +
				this.integrate(point - windowSize, point + windowSize));
		
		return point - NewtonWeight * (this.NewtonOptimize1(point, windowSize) / 
				this.NewtonOptimize2(point, windowSize));
	}
	
	/**
	 * Equals the integral over [point-h, point+h] of (x - point)*f'(x). Integration by parts
	 * reduces it to h*(f(point+h) + f(point-h)) minus the integral. It is zero when point is the
	 * centroid of f' in the window.
	 */
	public double NewtonOptimize1(double point, double windowSize) {
		return (point + windowSize)*this.valueAt(point + windowSize) - 
		 (point - windowSize)*this.valueAt(point - windowSize) -
		 this.integrate(point - windowSize, point + windowSize) -
		 point * (this.valueAt(point + windowSize) - this.valueAt(point - windowSize));
		
	}
	
	/**
	 * The derivative of NewtonOptimize1 with respect to point. The terms reduce to h*(f'(point+h)
	 * + f'(point-h)) - (f(point+h) - f(point-h)).
	 */
	public double NewtonOptimize2(double point, double windowSize) {
		return this.valueAt(point + windowSize) + (point + windowSize) * this.derivativeAt(point + windowSize) -
		(this.valueAt(point - windowSize) + (point - windowSize)*this.derivativeAt(point - windowSize))
		 - (this.valueAt(point + windowSize)-this.valueAt(point - windowSize))
		 - (this.valueAt(point + windowSize)-this.valueAt(point - windowSize)+point*
		 (this.derivativeAt(point + windowSize)-this.derivativeAt(point - windowSize)));
	}
	
}
