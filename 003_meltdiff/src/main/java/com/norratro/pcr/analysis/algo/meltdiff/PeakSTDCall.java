/*
 * Two numeric routines for smoothing-spline fits. estimateMinSigma2 gauges noise from
 * straight-line fits over sliding three-point windows. The two optimize methods run the same
 * guarded Newton search over the real part of a dual-number position; its exp() is handed to the
 * spline builder, and the search minimises the real part of getVp. They differ only in the spline
 * routine and the starting seed. Every evaluated position is recorded in the caller's map, which
 * the step logic also consults to avoid revisiting positions.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import Jama.Matrix;

import com.norratro.maths.splines.DualNumber;
import com.norratro.maths.splines.DualSplineResult;
import com.norratro.maths.splines.NaturalCubicSplineMatrices;
import com.norratro.maths.splines.SplineDataMap;
import com.norratro.pcr.analysis.DetailedAnalysisProgressListener;
import com.norratro.pcr.analysis.DetailedProgress;

import java.util.List;
import java.util.TreeMap;

import org.tornetro.vector.Vec;

public class PeakSTDCall {
	
	public static double estimateMinSigma2(List<Vec> sample) {
		// Three or fewer points return 0, which also keeps the final division by sample.size()-3
		// away from zero.
		if (sample.size()<=3) return 0;
		double sumsquaredResidual=0;
		for (int i=3;i<=sample.size();i++) {
			List<Vec> interval1 = sample.subList(i-3,i);
			//linear least-squares fit
			Matrix X1 = new Matrix(3,2);
			Matrix Y1 = new Matrix(3,1);
			X1.set(0, 0, 1);
			X1.set(1, 0, 1);
			X1.set(2, 0, 1);
			X1.set(0, 1, interval1.get(0).x());
			X1.set(1, 1, interval1.get(1).x());
			X1.set(2, 1, interval1.get(2).x());
			Y1.set(0, 0, interval1.get(0).y());
			Y1.set(1, 0, interval1.get(1).y());
			Y1.set(2, 0, interval1.get(2).y());
			// With three rows and two columns, Jama's solve gives the least-squares line. Three
			// equal x values make the matrix rank deficient, and solve throws.
			Matrix Coef = X1.solve(Y1);
			Matrix Yprim = X1.times(Coef);
			double resid = 
				Math.pow(interval1.get(0).y()-Yprim.get(0,0), 2.0)+
				Math.pow(interval1.get(1).y()-Yprim.get(1,0), 2.0)+
				Math.pow(interval1.get(2).y()-Yprim.get(2,0), 2.0);
			// Example: (0,0),(1,1),(2,0) fit y=1/3, with squared residuals summing to 2/3, which
			// becomes 2/27 here.
			resid /= 3.0*3.0;
			sumsquaredResidual+=resid;
		}
		return sumsquaredResidual/(sample.size()-3);
	}
	
	
	public static NewtonResult optimizeVpNewton(List<Vec> data, DetailedAnalysisProgressListener progressListener, int part,int nparts,String fileName,SplineDataMap splineDataMap,int maxIter,double significantChange,TreeMap lastVEforLambda) {
		System.out.println("optimizeVpNewton called");
		// The search starts at position 0, and the second argument is drawn from [1,2).
		DualNumber lambdaDual = new DualNumber(0.0, 1.0+Math.random(), 0.0);
		DualSplineResult bestSplineResult=null;
		int iter;
		double diffLambda=1;
		double lowerLambdaBound = Double.NEGATIVE_INFINITY;
		double upperLambdaBound = Double.POSITIVE_INFINITY;
		double shrink = 1;
		DualNumber lambdaOptimal;
		DualNumber bestLambdaDual =null;
		DualSplineResult lastSplineResult=null;
		DualNumber lambdaExp = lambdaDual.exp();
		double lambda = lambdaExp.real();
		for (iter=0;iter<maxIter;iter++) {
			progressListener.progress(new DetailedProgress(part, nparts,iter/(double)maxIter,"Curve "+(part+1)+" "+fileName));
			final DualSplineResult segcur = NaturalCubicSplineMatrices.smoothingSpline(data, lambdaExp, null);
			lastSplineResult=segcur;
			
			
			// Keyed by position, the real part of lambdaDual, before any revert below.
			lastVEforLambda.put(lambdaDual.real(),segcur.getVp());
			
			if (bestSplineResult==null) {
				bestSplineResult=lastSplineResult;
				bestLambdaDual=lambdaDual;
			} else {
				// A worse Vp than the best so far halves shrink and steps again from the best
				// position and its fit; an improvement becomes the new best and resets shrink.
				if (lastSplineResult.getVp().real()>bestSplineResult.getVp().real()) {
					shrink/=2.0;
					lambdaDual = bestLambdaDual;
					lastSplineResult=bestSplineResult;
				} else {
					bestLambdaDual=lambdaDual;
					bestSplineResult=lastSplineResult;
					shrink=1;
				}
			}
			// Vertex of a parabola whose linear and quadratic coefficients are get(1) and get(2),
			// scaled by shrink and diffLambda.
			double diff = -lastSplineResult.getVp().get(1)/(2*lastSplineResult.getVp().get(2))*shrink*diffLambda;
			if (Math.abs(diff)>1.0) { //newton step is too large
				diffLambda/=2;
				diff=Math.signum(diff);
				// The unit step flips and halves while it lands on an already evaluated position.
				// For example, from 0 with 1 recorded it tries -0.5, then 0.25, and so on,
				// stopping once the step no longer changes the position.
				while (lastVEforLambda.containsKey(lambdaDual.real()+diff)&& lambdaDual.real()+diff!=lambdaDual.real()) {
					diff = -diff/2;
				}
			} else {
				diffLambda=1;
			}
			double lambdaNew =lambdaDual.real() + diff;
			lambdaOptimal=new DualNumber(lambdaNew, 1.0, 0.0);
			if (Double.isNaN(lambdaOptimal.real())||Double.isInfinite(lambdaOptimal.real())) break;
			// The bounds record positions from which the search has stepped down or up. A step
			// beyond one is replaced by the midpoint between the current position and that bound,
			// which bisects the bracket.
			if (lambdaDual.real() + diff<lowerLambdaBound) {
				lambdaOptimal=new DualNumber((lowerLambdaBound+lambdaDual.real())/2, 1.0, 0.0);
			} else if (lambdaDual.real() + diff>upperLambdaBound) {
				lambdaOptimal=new DualNumber((upperLambdaBound+lambdaDual.real())/2, 1.0, 0.0);
			} else {
				if (diff<0) {
					upperLambdaBound=Math.min(lambdaDual.real(),upperLambdaBound);
				} else if (diff>0) {
					lowerLambdaBound=Math.max(lambdaDual.real(), lowerLambdaBound);
				}
			}
			lambdaDual = lambdaOptimal;
			lambdaExp = lambdaDual.exp();
			// Stops when exp grows past 1e10 or changes relatively by less than significantChange;
			// for example, 1.0 to 1.01 gives about 0.00995.
			if (lambdaExp.real()>1e10 || Math.abs((lambdaExp.real()-lambda)/((lambdaExp.real()+lambda)/2))<significantChange) {
				break;
			}
			lambda = lambdaExp.real();
		}
		// iter equals maxIter when no break occurs. lambda is the value stored at the end of the
		// last completed pass, or the starting exp value on a first-pass break. A maxIter of 0
		// returns a null fit.
		return new NewtonResult(lastSplineResult,iter,lambda);
	}

	public static NewtonResult optimizeVpNewtonWithCorrelatedNoise(List<Vec> data, DetailedAnalysisProgressListener progressListener, int part,int nparts,String fileName,SplineDataMap splineDataMap,int maxIter,double significantChange,TreeMap lastVEforLambda,double r) {
		// Same search as optimizeVpNewton, with a fixed seed of 1.0 and the correlated-noise
		// spline using r.
		DualNumber lambdaDual = new DualNumber(0.0, 1.0, 0.0);
		DualSplineResult bestSplineResult=null;
		int iter;
		double diffLambda=1;
		double lowerLambdaBound = Double.NEGATIVE_INFINITY;
		double upperLambdaBound = Double.POSITIVE_INFINITY;
		double shrink = 1;
		DualNumber lambdaOptimal;
		DualNumber bestLambdaDual =null;
		DualSplineResult lastSplineResult=null;
		DualNumber lambdaExp = lambdaDual.exp();
		double lambda = lambdaExp.real();
		for (iter=0;iter<maxIter;iter++) {
			progressListener.progress(new DetailedProgress(part, nparts,iter/(double)maxIter,"Curve "+(part+1)+" "+fileName));
			final DualSplineResult segcur = NaturalCubicSplineMatrices.smoothingSplineWithCorrelatedNoise(data, lambdaExp,r);
			lastSplineResult=segcur;
			
			
			lastVEforLambda.put(lambdaDual.real(),segcur.getVp());
			
			if (bestSplineResult==null) {
				bestSplineResult=lastSplineResult;
				bestLambdaDual=lambdaDual;
			} else {
				if (lastSplineResult.getVp().real()>bestSplineResult.getVp().real()) {
					shrink/=2.0;
					lambdaDual = bestLambdaDual;
					lastSplineResult=bestSplineResult;
				} else {
					bestLambdaDual=lambdaDual;
					bestSplineResult=lastSplineResult;
					shrink=1;
				}
			}
			double diff = -lastSplineResult.getVp().get(1)/(2*lastSplineResult.getVp().get(2))*shrink*diffLambda;
			if (Math.abs(diff)>1.0) { //newton step is too large
				diffLambda/=2;
				diff=Math.signum(diff);
				while (lastVEforLambda.containsKey(lambdaDual.real()+diff)&& lambdaDual.real()+diff!=lambdaDual.real()) {
					diff = -diff/2;
				}
			} else {
				diffLambda=1;
			}
			double lambdaNew =lambdaDual.real() + diff;
			lambdaOptimal=new DualNumber(lambdaNew, 1.0, 0.0);
			if (Double.isNaN(lambdaOptimal.real())||Double.isInfinite(lambdaOptimal.real())) break;
			if (lambdaDual.real() + diff<lowerLambdaBound) {
				lambdaOptimal=new DualNumber((lowerLambdaBound+lambdaDual.real())/2, 1.0, 0.0);
			} else if (lambdaDual.real() + diff>upperLambdaBound) {
				lambdaOptimal=new DualNumber((upperLambdaBound+lambdaDual.real())/2, 1.0, 0.0);
			} else {
				if (diff<0) {
					upperLambdaBound=Math.min(lambdaDual.real(),upperLambdaBound);
				} else if (diff>0) {
					lowerLambdaBound=Math.max(lambdaDual.real(), lowerLambdaBound);
				}
			}
			lambdaDual = lambdaOptimal;
			lambdaExp = lambdaDual.exp();
			if (lambdaExp.real()>1e10 || Math.abs((lambdaExp.real()-lambda)/((lambdaExp.real()+lambda)/2))<significantChange) {
				break;
			}
			lambda = lambdaExp.real();
		}
		return new NewtonResult(lastSplineResult,iter,lambda);
	}
	
}
