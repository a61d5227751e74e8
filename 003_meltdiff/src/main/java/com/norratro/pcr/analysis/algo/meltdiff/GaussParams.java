package com.norratro.pcr.analysis.algo.meltdiff;

/**
 * Three plain fields.
 */
final class GaussParams {
	public double paramA;
	public double paramB;
	public double paramC;
}
