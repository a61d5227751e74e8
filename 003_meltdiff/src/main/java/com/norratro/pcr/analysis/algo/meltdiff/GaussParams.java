/*
 * Bundles three doubles, a, b and c, as public mutable fields with no behavior of their own.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

final class GaussParams {
	public double a;
	public double b;
	public double c;
}
