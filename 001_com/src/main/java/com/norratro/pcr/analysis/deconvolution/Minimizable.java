/*
 * Cost function of fixed dimension, evaluated by a minimizer at trial vectors.
 */
package com.norratro.pcr.analysis.deconvolution;

import org.tornetro.vector.Vec;

public interface Minimizable
{
	public double cost(Vec x);
	public int dimension();
}
