/*
 * Evaluates a three-term Legendre series in t = (x-center)/scale, constant + slope*t +
 * curvature*(3t^2-1)/2, and its x-derivative, which the chain rule divides by scale.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

final class LegendreSeries {
	public double constant = 0.0;
	public double slope = 0.0;
	public double curvature = 0.0;
	public double center, scale;
	public final double evaluate(double x) {
		double x0 = (x - center) / scale;
		return constant + slope * x0 + curvature / 2.0 * (3.0 * x0 * x0 - 1);
	}

	public final double derivative(double x) {
		double x0 = (x - center) / scale;
		return (slope + curvature * (x0 * 3.0)) / scale;
	}

	public LegendreSeries() {
	}
}
