/*
 * Immutable holder for what PeakSTDCall's Newton search returns: the last spline fit, the loop
 * counter at exit, and the smoothing value reported with it.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import com.norratro.maths.splines.DualSplineResult;

public class NewtonResult {
	private final DualSplineResult splineResult;
	private final int iterations;
	private final double lambdaValue;
	public DualSplineResult result() { return splineResult; }
	public int nIter() { return iterations;}
	public double lambda() {return lambdaValue;}
	public NewtonResult(DualSplineResult splineResult, int n, double lambda) {
		this.splineResult = splineResult;
		iterations=n;
		lambdaValue=lambda;
	}
}
